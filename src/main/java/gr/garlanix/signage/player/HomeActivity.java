package gr.garlanix.signage.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * HOME launcher entry: starts {@link PlayerActivity} and finishes at once.
 * NEW_TASK + CLEAR_TOP fold it onto an already-running player instead of stacking a
 * second instance on top of others.
 */
public class HomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent player = new Intent(this, PlayerActivity.class);
        player.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(player);
        // Finished at once so this entry leaves nothing behind; the player is what remains on
        // screen.
        finish();
    }
}
