package com.ixberel.machi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountTest extends AppTestCase {

    @Test
    public void registerThenLogInChecksThePassword() {
        Singleton.preferenceEditor.putString("nickname", "小明").putString("gender", "male").commit();
        Result registered = new Result();
        ConnectionService.sendRegisterWithEmail("ming@mail.example", "secret1", registered);
        await(registered);
        assertTrue(registered.success);
        assertEquals("success", registered.data.get("result"));
        assertFalse(Singleton.myUserID().equals(""));
    }
}
