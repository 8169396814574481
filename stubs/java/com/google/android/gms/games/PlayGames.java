// Stand-in for Google Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served here).
// There is no Play Games app on this machine: the stand-in acts as the service for one signed-in player and keeps
// that player's achievements in memory (unlocked ids and step counts), printing every call.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private PlayGames() {
    }

    /**
     * The activity is ignored here; Play Games binds its clients to it.
     */
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }
}
