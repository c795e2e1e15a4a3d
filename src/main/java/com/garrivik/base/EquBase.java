/*
 * Builds framed device commands as hex text: each convert method joins a header, a length byte
 * where the format has one, and the payload, then appends one check byte from a helper. The
 * helpers differ in what they cover: getCheckSum adds the characters of the text, while
 * getBCCCheck XORs and getSum adds the hex-decoded bytes.
 */
package com.garrivik.base;

import com.garrivik.utils.ByteUtils;
import com.garrivik.utils.CRC8;

public class EquBase {
	
	public static final int TYPE_PC_60NW_1 = 0;//pc-60nw-1
	public static final int TYPE_TE_68_II =1;//TE-68-II
	public static final int TYPE_ePW_19R =2;
	public static final int TYPE_BGMS_1 =3;
	public static final int TYPE_eF_651B4 =4;
	public static final int TYPE_MUMU_BP2 =5;
	public static final int TYPE_MUMU_BLE_BP2 =6;

	
	/**
	 * 获取校验和
	 * @param str
	 */
	public static String getCheckSum(String str){
		int sum=0;
		for(int i=0;i<str.length();i++){
			// Adds the characters' codes, not decoded bytes; the byte cast keeps only the low 8
			// bits of the total.
			sum+=str.charAt(i);
		}
		return ByteUtils.byte2hex((byte)sum);
	}
	
	public static String getBCCCheck(byte[] msg){
		String ret = "";
		byte[] BCC = new byte[1];
		// Empty input gives 00; the bytes AA 05 01 05 give AB.
		for (int i = 0; i < msg.length; i++) {  
			BCC[0] = (byte) (BCC[0] ^ msg[i]);  
        }
		String hex = Integer.toHexString(BCC[0] & 0xFF);
		if (hex.length() == 1) {
			hex = '0' + hex;
		}
		ret += hex.toUpperCase();
		return ret;
	}
	
	  public static String getSum(byte[] input) {
	        int sum = 0;
	        for (int i = 0; i < input.length; i++) {
	            sum += input[i];
	        }
	        // Masking yields the low byte even when bytes are negative: 01 plus FF sums to 0,
	        // giving "00".
	        String ret = Integer.toHexString(sum & 0xFF);
	        if (ret.length() == 1) {
	            ret = '0' + ret;
	        }
	        return ret.toUpperCase();
	    }
	
	/**
	 * 【 头 + 数据长度(1字节) + 数据 + 校验和 】
	 * @param headCmd
	 * @param longCmd
	 */
	public static String convertPC_60NW_1Cmd(String headCmd,String longCmd){
		String checkData = headCmd;
		checkData += ByteUtils.byte2dec((byte)(longCmd.length()/2));
		checkData += longCmd;
		String cmd = checkData+getCheckSum(checkData);
		return cmd;
	}
	/**
	 * 【 AA05 + 命令 + 05 + 异或校验(1字节) 】
	 * @param cmdtype
	 */
	public static String convertePW_19RCmd(String cmdtype){
		String checkData = "AA";
		checkData +="05";
		checkData +=cmdtype+"05";
		String cmd = checkData+getBCCCheck(ByteUtils.hex2byte(checkData));
		return cmd;
	}
	
	/**
	 * 【 534E + 长度(1字节) + 0004 + 数据 + 和校验(1字节) 】
	 */
	public static String converteBGMS_1Cmd(String longCmd){
		String checkData = "0004"+longCmd;
		// The length counts the 0004 field, the payload and one extra byte; the sum covers the
		// length but skips the 534E header.
		checkData = ByteUtils.byte2dec((byte)((checkData.length()/2)+1)) + checkData;
		String cmd = "534E"+checkData+getSum(ByteUtils.hex2byte(checkData));
		return cmd;
	}
	/**
	 * 【 02 + 20DD + 数据长度(1字节) + 数据 + 异或校验(1字节) 】
	 * @param longCmd
	 */
	public static String converteeF_651B4(String longCmd){
		String checkData = "20DD"+ByteUtils.byte2dec((byte)(longCmd.length()/2))+longCmd;
		// The XOR covers 20DD, the length and the data, but skips the leading 02.
		String cmd = "02"+checkData+getBCCCheck(ByteUtils.hex2byte(checkData));
		return cmd;
	}
	
	/**
	 * 【 数据 + CRC8校验 】
	 * @param longCmd
	 */
	public static String convertMUMU_BP2(String longCmd){
		// CRC8 runs over the text's default-charset bytes, not over hex-decoded ones.
		String cmd = longCmd + ByteUtils.byte2hex((byte)(CRC8.compute(longCmd.getBytes()) & 0xFF));
		return cmd;
	}
	
}
