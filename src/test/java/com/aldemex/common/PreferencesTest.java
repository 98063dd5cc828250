package com.aldemex.common;

import android.app.Activity;

import com.aldemex.model.User;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The user, tokens and badge counts that TelefonApplication and Utils keep in preferences. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void userTokensAndBadgesAreKeptAndTokensCleared() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertNull(Utils.getGlobalUser(activity));

        User user = new Gson().fromJson("{id:4,name:'Dana',virtual_numbers:[{id:9,number:'12345678'}]}", User.class);
        Utils.updateGlobalUser(activity, user);
        assertEquals("12345678", Utils.getGlobalUser(activity).getVirtual_numbers().get(0).getNumber());

        activity.getSharedPreferences(KeyValues.SHARED_PREFERENCES_NAME, 0).edit()
                .putString(KeyValues.ACCESS_TOKEN, "a").putString(KeyValues.REFRESH_TOKEN, "r").commit();
        assertEquals("a", Utils.getAccessToken(activity));
        Utils.clearTokens(activity);
        assertEquals("", Utils.getAccessToken(activity));
        assertEquals("", Utils.getRefreshToken(activity));

        Utils.setBadgeCount(3, activity);
        Utils.setMissBadgeCount(2, activity);
        assertEquals(3, Utils.getBadgeCount(activity));
        assertEquals(2, Utils.getMissBadgeCount(activity));
        assertEquals(0, Utils.getBadgeCount(null));
    }
}
