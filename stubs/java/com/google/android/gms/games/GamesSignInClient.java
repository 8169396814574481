// Stand-in for Google Play Games Services v2 (play-services-games-v2, not served here): the sign-in client.
// The stand-in service has one player, who is signed in once signIn() has been called.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    private static volatile boolean signedIn = false;

    public Task<AuthenticationResult> isAuthenticated() {
        System.out.println("PlayGames stand-in: isAuthenticated -> " + signedIn);
        return Tasks.forResult(new AuthenticationResult(signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        // Always succeeds at once here; Play Games' signIn can fail or be cancelled.
        signedIn = true;
        System.out.println("PlayGames stand-in: signIn -> true");
        return Tasks.forResult(new AuthenticationResult(true));
    }
}
