// Stand-in for Google Play Games Services v2 (play-services-games-v2, not served here): the achievements client.
// Achievements live in memory for the stand-in's one player: `unlocked` holds unlocked ids, `steps` the steps
// added per id. Every call is printed. getAchievementsIntent gives the Play Games achievements intent, which no
// app on this machine answers.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AchievementsClient {
    public static final Set<String> unlocked = ConcurrentHashMap.newKeySet();
    public static final Map<String, Integer> steps = new ConcurrentHashMap<String, Integer>();

    public void unlock(String id) {
        unlocked.add(id);
        System.out.println("PlayGames stand-in: unlock " + id);
    }

    public Task<Boolean> unlockImmediate(String id) {
        boolean newlyUnlocked = unlocked.add(id);
        System.out.println("PlayGames stand-in: unlockImmediate " + id);
        return Tasks.forResult(newlyUnlocked);
    }

    public void increment(String id, int numSteps) {
        // Steps add up without limit here; in Play Games, an incremental achievement stops at its
        // total steps and then unlocks.
        int total = steps.merge(id, numSteps, Integer::sum);
        System.out.println("PlayGames stand-in: increment " + id + " by " + numSteps + " -> " + total);
    }

    public Task<Intent> getAchievementsIntent() {
        System.out.println("PlayGames stand-in: getAchievementsIntent");
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
