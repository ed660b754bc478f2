/*
 * Static helpers: one reads a whole file into memory, and two convert between text and Base64
 * through UTF-8 bytes with the platform codec.
 */
package com.calretor.oasytem.encryption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * File reading and standard Base64 (UTF-8 text) for Base64.java.
 */
public class Base64Helper
{

    /**
     * 读取文件的全部字节，读取失败时为null.
     */
    public static byte[] readBytes(File file)
    {
        try
        {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            try
            {
                // Copies in 4096-byte chunks until read returns -1, so a file of any length is
                // read whole.
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                // Closes the stream even when a read throws; that IOException then reaches the
                // outer catch, so the caller gets null.
                in.close();
            }
            return out.toByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 将字符串的UTF-8字节编码为BASE64字符串.
     */
    public static String encode(String data)
    {
        try
        {
            // NO_WRAP keeps the output on one line, with no line breaks inserted.
            return android.util.Base64.encodeToString(data.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        }
        catch (UnsupportedEncodingException e)
        {
            // Java guarantees UTF-8 support, so this only satisfies the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 将BASE64字符串解码为UTF-8字符串.
     */
    public static String decode(String data)
    {
        try
        {
            return new String(android.util.Base64.decode(data, android.util.Base64.DEFAULT), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
