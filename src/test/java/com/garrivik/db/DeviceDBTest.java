package com.garrivik.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.garrivik.base.EquBase;
import com.garrivik.bean.Device;

@RunWith(RobolectricTestRunner.class)
public class DeviceDBTest {

	@Test
	public void savedDeviceIsFoundByAddressAndUnknownIsNull() {
		Device device = new Device();
		device.setAddr("00:11:22:33:44:55");
		device.setDeviceType(EquBase.TYPE_BGMS_1);
		new DeviceDB(RuntimeEnvironment.getApplication()).insert(device);

		DeviceDB db = new DeviceDB(RuntimeEnvironment.getApplication());
		Device found = db.get("00:11:22:33:44:55");
		assertEquals(EquBase.TYPE_BGMS_1, found.getDeviceType());
		assertTrue(db.isExist("00:11:22:33:44:55"));
		assertNull(db.get("66:77:88:99:AA:BB"));
		assertFalse(db.isExist("66:77:88:99:AA:BB"));
	}
}
