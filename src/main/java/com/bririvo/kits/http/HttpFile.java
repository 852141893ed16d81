package com.bririvo.kits.http;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;

/**
 * 对网络信息文件进行封装
 */
public class HttpFile {

    private String fileName;

    private byte[] fileContent;

    /**
     * Needed by getFileBody() for openFileOutput and getFilesDir; must be set first.
     */
    private Context content;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }

    public static HttpFile getInstance(byte[] bin, Context context){
        HttpFile file = new HttpFile();
        file.setContent(context);
        // Random name with six decimals, e.g. "0.123457.jpeg"; two files can get the same name.
        file.setFileName(String.format("%f.jpeg", Math.random()));
        file.setFileContent(bin);
        return file;
    }

    public static HttpFile getInstance(Bitmap bit,Context context){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bit.compress(Bitmap.CompressFormat.PNG, 100, baos);
        HttpFile file = new HttpFile();
        file.setContent(context);
        file.setFileName(String.format("%f.png", Math.random()));
        file.setFileContent(baos.toByteArray());
        return file;
    }


    /**
     * Writes the bytes to app-private storage under fileName (mode 0 is MODE_PRIVATE, overwriting)
     * and returns a part pointing at that file. A write failure throws, so no part points at an
     * absent or partial file. The content type is image/png for a ".png" name, else image/jpeg.
     */
    public ContentBody getFileBody(){
        try {
            FileOutputStream FOS = content.openFileOutput(fileName, 0);
            try {
                FOS.write(fileContent);
            } finally {
                FOS.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        File f = new File(content.getFilesDir(), fileName);
        return new FileBody(f, fileName, fileName.endsWith(".png") ? "image/png" : "image/jpeg", "UTF-8");
    }

    public void setContent(Context content) {
        this.content = content;
    }
}
