// Stand-in for Google Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here):
// PlayGamesSdk with the one member the SDK calls. See PlayGames for what the stand-in does.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    /**
     * Only prints; the real call sets up Play Games.
     */
    public static void initialize(Context context) {
        System.out.println("PlayGames stand-in: initialize");
    }
}
