package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the uni-app host's entry activity, the page that a uni-app instance runs on.
 * The host is not rebuilt here: this activity shows nothing of its own.
 */
public class PandoraEntryActivity extends Activity {
}
