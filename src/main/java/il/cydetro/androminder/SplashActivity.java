package il.cydetro.androminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: runs the launch initialisation and the automatic backup, then hands on to the
 * task list. None of its own extras are passed on.
 */
public class SplashActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ReminderManager.initOnLaunch(this);
        ReminderManager.autoBackup(this);

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
