/*
 * encode and decode form a pair. encode joins a random head, the Base64 token, a random salt, the
 * key passed through Xxtea.encrypt with the salt's decimal text, and a balancing tail, then
 * applies Trimmed_Encode. decode reverses each step and returns the token only if every check
 * passes.
 */
package com.pribevan.mars.core.common.utils;

import android.util.Log;

import java.security.SecureRandom;

public class TokenCodec
{
    private static final SecureRandom random = new SecureRandom();
    // Produces Base64 of "head,token,salt,encryptedKey,tail" where head + salt + tail == 5000
    public static String encode(String token, String key)
    {
        int head = random.nextInt(1000);
        int salt = random.nextInt(1000);
        // head and salt lie in 0..999, so tail stays between 3002 and 5000; for example, 120 and
        // 480 give 4400.
        int tail = 5000 - (head + salt);
        String ret;
        try
        {
            String encodedToken = Base64Kit.Encode(token.getBytes());
            String encryptedKey = Xxtea.encrypt(key, Integer.toString(salt));
            ret = Base64Kit.Trimmed_Encode(String.format("%d,%s,%d,%s,%d", head, encodedToken, salt, encryptedKey, tail).getBytes());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = "";
        }
        
        return ret;
    }

    public static String decode(String token, String key)
    {
        byte[] rawBytes = Base64Kit.Trimmed_Decode(token);
        if (rawBytes == null)
        {
            Log.e("NG", "Decrypt error 0");
            // Each failure logs a numbered error and returns the empty string, which callers
            // cannot tell apart from an empty token.
            return "";
        }

    	// The standard Base64 alphabet of the token holds no commas, so a string built by encode
    	// splits into exactly five parts.
    	String[] parts = new String(rawBytes).split(",");
    	if (parts.length != 5)
    	{
            Log.e("NG", " Decrypt error 1");
            return "";
    	}

        int head, salt, tail;
        try
        {
            head = Integer.parseInt(parts[0]);
            salt = Integer.parseInt(parts[2]);
            tail = Integer.parseInt(parts[4]);
        }
        catch (NumberFormatException e)
        {
            Log.e("NG", " Decrypt error 1");
            return "";
        }
        String encodedToken = parts[1];
        String encryptedKey = parts[3];

        if (Xxtea.decrypt(encryptedKey, Integer.toString(salt)).equals(key) == false)
        {
            Log.e("NG", " Decrypt error 2");
            return "";
        }
        if (head + salt + tail != 5000)
        {
            Log.e("NG", "Decrypt error 3");
            return "";
        }

        return new String(Base64Kit.Decode(encodedToken));
    }
}
