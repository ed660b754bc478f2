/*
 * Derives hex strings from a public key, read either from a named entry of a JKS keystore file or
 * from the first signing certificate of the running Android package, and short keys hashed from
 * them. The getPublicKey overloads turn the encoded key bytes into uppercase hex through
 * getFormattedText. The getCryptKey overloads feed that hex text back through MD5 and the same hex
 * formatter, keeping 16 characters. Failures are printed and turned into null or an empty string
 * rather than thrown, so callers must check the returned string.
 */
package com.garsadex.ssl.vpn.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class PublicKeyEntery {

    /**
     * Returns null when the file cannot be opened, the password is wrong or null, or the alias has
     * no certificate; the last case fails on cert.getPublicKey() and is caught here like the rest.
     */
    private static String getPublicKey(File keystoreFile, String passwod, String alias) {
        String formattedText = null;
        try (FileInputStream in = new FileInputStream(keystoreFile)) {
            KeyStore keystore = KeyStore.getInstance("JKS");
            keystore.load(in, passwod.toCharArray());
            Certificate cert = keystore.getCertificate(alias);
            byte []key = cert.getPublicKey().getEncoded();
            formattedText = getFormattedText(key);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedText;
    }
    
    /**
     * Each byte becomes two hex digits, high nibble first, so the result is always twice the input
     * length. The & 0x0f mask is needed because >> keeps the sign: for byte -1 (0xFF), -1 >> 4 is
     * still -1, and masking gives 15, so the output is "FF".
     */
    private static String getFormattedText(byte []bytes) {
        final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'};
        int len = bytes.length;
        StringBuilder buf = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            buf.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            buf.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return buf.toString();
    }
    
    
    /**
     * A missing file is reported as "" after printing the path to stderr, while a load failure in
     * the private overload gives null, so callers see two different empty results.
     */
    public static String getPublicKey(String pathname,String password,String alias) {
        File keystoreFile = new File(pathname);
        String result;
        if (!keystoreFile.exists()) {
            System.err.println(pathname);
            result = "";
        } else {
            result = getPublicKey(keystoreFile,password,alias);
        }
        return result;
    }
    
    public static String getCryptKey(String pathname,String password,String alias) {
        String cryptKey = "";
        try {
            String publicKey = getPublicKey(pathname,password,alias);
            // Only the null result of a failed keystore load stops here; a missing file gives "",
            // which goes on to be hashed like any other text.
            if (publicKey == null) {
                return cryptKey;
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, which for this all-ASCII hex text
            // gives one byte per character.
            md5.update(publicKey.getBytes());
            cryptKey = getFormattedText(md5.digest());
            // An MD5 digest is 16 bytes, giving 32 hex characters; keeping the first 16 characters
            // keeps the first 8 digest bytes.
            cryptKey = cryptKey.substring(0, 16);      
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return cryptKey;
    }
    
    
    public static String getPublicKey(Context context) {
        String publicKey = "";
        try {
            PackageManager pm = context.getPackageManager();
            // Only signatures[0] is used, so for a package with several signers the result depends
            // on the first one returned.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            @SuppressWarnings("deprecation")
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(new ByteArrayInputStream(pi.signatures[0].toByteArray()));
            PublicKey pubKey = cert.getPublicKey();
            byte []key = pubKey.getEncoded();
            publicKey = getFormattedText(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publicKey;
    }
    
    public static String getCryptKey(Context context) {
        String cryptKey = "";
        try {
            // This overload returns "" on any failure and never null, so the hash below always
            // runs; a failed lookup still yields the 16-character prefix of the digest of no
            // bytes.
            String publicKey = getPublicKey(context);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(publicKey.getBytes());
            cryptKey = getFormattedText(md5.digest());
            cryptKey = cryptKey.substring(0, 16);      
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return cryptKey;
    }
    
}
