/*
 * A trampoline activity with no UI that forwards to MainActivity with a "BTClicked" extra and then
 * finishes itself, so it doesn't stay on the back stack.
 */
package com.fendeno.speaktexttrial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class InitiateText extends Activity {
    Context context1;

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        context1 = getBaseContext();
        Intent backToIntent = new Intent(this, MainActivity.class);
        backToIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        backToIntent.putExtra("BTClicked", true);
        startActivity(backToIntent);
        finish();
    }
}
