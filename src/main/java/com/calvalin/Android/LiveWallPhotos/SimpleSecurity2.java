package com.calvalin.Android.LiveWallPhotos;

import biz.source_code.base64Coder.Base64Coder;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Random;

public class SimpleSecurity2 {

    /**
     * Encode a string, perturbing it with a random prefix before the final encoding
     * @param sText is the text to encode
     * @return the encoded string
     */
	static public String encode(String sText) {
		String sReturn = "";

		try {
			String sBase64_Text		= Base64Coder.encodeString(sText);
			long   lTime			= System.currentTimeMillis();
			Random oRandom			= new Random(lTime);
			String sPrivate_Text	= Long.toString(oRandom.nextInt() % 103981) + "\t\n" + sBase64_Text;

			sReturn = Base64Coder.encodeString(sPrivate_Text);
			sReturn = URLEncoder.encode(sReturn, "UTF-8");
		} catch (Exception oException) {
		}

		return sReturn;
	}
	
    /**
     * Decode a string encoded by SimpleSecurity2.encode
     * @param sEncoded_Text is the text to decode
     * @return the decoded string
     */
	static public String decode(String sEncoded_Text) {
		String sReturn = "";

		try {
			// Reverse the order in the SimpleSecurity2.encode function
			String sPrivate_Result = URLDecoder.decode(sEncoded_Text, "UTF-8");
			sPrivate_Result = Base64Coder.decodeString(sPrivate_Result);
			sReturn = Base64Coder.decodeString(sPrivate_Result.substring(sPrivate_Result.indexOf("\t\n") + 2));
			
		} catch (Exception oException) {
		}

		return sReturn;
	}
}
