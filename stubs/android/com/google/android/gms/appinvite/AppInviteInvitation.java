/*
 * Stand-in for Google Play services' App Invites (com.google.android.gms.appinvite), not served
 * here. Only getInvitationIds, which reads the ids of the invitations sent from the invite
 * screen's result.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

public class AppInviteInvitation {

    private static final String EXTRA_INVITATION_IDS =
            "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    private AppInviteInvitation() {
    }

    /** The invitation ids of a RESULT_OK result; an empty array for any other result. */
    public static String[] getInvitationIds(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return new String[0];
        }
        String[] ids = data.getStringArrayExtra(EXTRA_INVITATION_IDS);
        return ids == null ? new String[0] : ids;
    }
}
