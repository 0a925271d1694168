package com.ralvalor.ca.pkcs7;

public class Sm4_context {
	public static final int SM4_ENCRYPT=1;
	public static final int SM4_DECRYPT=0;
	//1 for encryption, 0 for decryption
	int mode;
	//rounds key
	int[] sk=new int[32];
	
}
