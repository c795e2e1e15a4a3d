/*
 * Checks the checksum helpers: the CRC-8 of the standard nine-digit input, and the header, length
 * and check bytes that each device command builder wraps around its data.
 */
package com.garrivik.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.garrivik.utils.CRC8;

public class EquBaseTest {

	@Test
	public void crc8OfTheCheckString() {
		// The same digits and A1 appear again below, where convertMUMU_BP2 appends this CRC in
		// hex.
		assertEquals(0xA1, CRC8.compute("123456789".getBytes()));
	}

	@Test
	public void eachDeviceFrameCarriesItsLengthAndCheck() {
		// head + length + data + low byte of the characters' sum ("AA55020102" sums to 0x211)
		assertEquals("AA55020102" + "11", EquBase.convertPC_60NW_1Cmd("AA55", "0102"));
		// AA 05 cmd 05 + XOR of those bytes
		assertEquals("AA050105AB", EquBase.convertePW_19RCmd("01"));
		// 534E + length (0004, data and the check) + 0004 + data + sum without 534E
		assertEquals("534E0400040109", EquBase.converteBGMS_1Cmd("01"));
		// 02 + 20DD + length + data + XOR without 02
		assertEquals("0220DD0101FD", EquBase.converteeF_651B4("01"));
		// data + CRC-8 of its characters
		assertEquals("123456789A1", EquBase.convertMUMU_BP2("123456789"));
	}
}
