package com.ixberel.machi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class AccountTest extends AppTestCase {

    @Test
    public void registerThenLogInChecksThePassword() {
        String userID = registerApp("ming@mail.example", "小明", "male");
        assertFalse(userID.equals(""));
        String other = createUser("hua@mail.example", "小華", "female");
        assertFalse(other.equals(userID));

        Result wrong = new Result();
        ConnectionService.sendLoginWithEmail("ming@mail.example", "wrong-password", wrong);
        assertEquals("fail", await(wrong).data.get("result"));

        Result right = new Result();
        ConnectionService.sendLoginWithEmail("ming@mail.example", "secret1", right);
        assertEquals("success", await(right).data.get("result"));
        assertEquals(userID, Singleton.myUserID());
    }
}
