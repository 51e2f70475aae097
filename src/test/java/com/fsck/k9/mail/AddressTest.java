package com.fsck.k9.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmelor.smartfront.testing.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the pickers and the composer rest on: addresses compare by address, and a list parses back from its text. */
@RunWith(AppTestRunner.class)
public class AddressTest {

    @Test
    public void addressesAreEqualByTheAddressAloneIgnoringCase() {
        List<Address> checked = new ArrayList<Address>();
        checked.add(new Address("LiSi@corp.example", "李四"));

        assertTrue(checked.contains(new Address("lisi@corp.example", null)));
        assertEquals(checked.get(0).hashCode(), new Address("lisi@corp.example", "Li").hashCode());
        assertFalse(checked.contains(new Address("lisi@other.example", "李四")));
        assertNull(new Address("lisi@corp.example", " ").getPersonal());
    }

    @Test
    public void aListParsesBackFromItsText() {
        String text = "\"Zhang, San\" <zhangsan@corp.example>, 李四 <lisi@corp.example>, wangwu@corp.example";

        Address[] parsed = Address.parse(text);

        assertEquals(3, parsed.length);
        assertEquals("Zhang, San", parsed[0].getPersonal());
        assertEquals("李四", parsed[1].getPersonal());
        assertEquals("lisi@corp.example", parsed[1].getAddress());
        assertNull(parsed[2].getPersonal());
        assertEquals(text, Address.toString(parsed));
        assertEquals(0, Address.parse(" ").length);
    }
}
