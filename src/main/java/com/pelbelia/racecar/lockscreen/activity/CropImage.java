package com.pelbelia.racecar.lockscreen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelbelia.racecar.lockscreen.R;

import java.io.FileOutputStream;

/**
 * Crops the image at the "image-path" extra to the largest centred area of aspectX:aspectY, shows
 * it, and on Save writes it over the same path and returns that path as "image-path". The crop
 * keeps the image's own pixels, so the "scale" extra needs nothing here.
 */
public class CropImage extends AppCompatActivity {

    private String imagePath;
    private Bitmap croppedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        imagePath = getIntent().getStringExtra("image-path");
        // decodeFile gives null for a missing or unreadable file, and the activity then returns
        // cancelled.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The defaults are the image's own size, which keeps the whole image.
        int aspectX = getIntent().getIntExtra("aspectX", width);
        int aspectY = getIntent().getIntExtra("aspectY", height);

        // Full height when the image is wider than the aspect, else full width.
        int cropWidth = width;
        int cropHeight = height;
        // Compares the two ratios by cross-multiplying in long, so large sizes cannot overflow
        // int. A 4000x3000 image at 1:1 gives 4000 > 3000, so cropWidth becomes 3000.
        if ((long) width * aspectY > (long) height * aspectX) {
            cropWidth = (int) ((long) height * aspectX / aspectY);
        } else {
            cropHeight = (int) ((long) width * aspectY / aspectX);
        }
        // Half the leftover goes on each side: in the 4000x3000 case x = (4000 - 3000) / 2 = 500
        // and y = 0.
        croppedBitmap = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
        ((ImageView) findViewById(R.id.imgCrop)).setImageBitmap(croppedBitmap);

        ((Button) findViewById(R.id.btnCropSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // PNG keeps the crop lossless; BitmapFactory reads it whatever the file's name.
                    FileOutputStream out = new FileOutputStream(imagePath);
                    // PNG ignores the quality argument.
                    croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    // The returned path is the one that was read, now holding the crop.
                    setResult(RESULT_OK, new Intent().putExtra("image-path", imagePath));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any write failure returns cancelled, and finish() runs on both paths.
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
        ((Button) findViewById(R.id.btnCropCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
