/*
 * Sets up the app's main screen with a navigation drawer and builds an app-bar configuration that
 * treats four destinations as top level, rebuilding it when the activity restarts. On each resume,
 * if the shared MobiPorcu user has no code, it tries to reload that user from the local database
 * and reports the attempt to Sentry.
 */
package com.prilara.mobiporcu

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.ui.AppBarConfiguration
import io.sentry.Sentry

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        try {
            // sin navegación hacia arriba fuera de los destinos principales
            val topLevelDestinationIds: Set<Int> = setOf(
                    R.id.nav_home, R.id.nav_choose,
                    R.id.nav_slideshow, R.id.nav_tools)
            // If building the configuration fails, the error goes to Sentry and
            // appBarConfiguration stays uninitialized, so any later read of it would throw.
            appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinationIds)
                    .setDrawerLayout(drawerLayout)
                    .setFallbackOnNavigateUpListener { false }
                    .build()
        } catch (e: Exception) {
            Sentry.captureException(e)
        }

    }

    override fun onResumeFragments () {
        super.onResumeFragments()
    }

    override fun onResume() {
        super.onResume()
        if (MobiPorcu.mUser.user_code == null) {
            try {
                val myUser = DatabaseHandler(this, MobiPorcu.dbVersion)
                if (myUser.isTableExists("User_cfl", true)) {
                    val LISTOFUSER = myUser.listOfUser()
                    // Rows are read in order and each row with a code replaces mUser, so the last
                    // such row wins. A row without a code ends onResume at once, with no report.
                    for (myU in LISTOFUSER) {
                        if (myU.user_code == null) {
                            return
                        } else
                            MobiPorcu.mUser = myU
                    }
                }
                // This line runs whenever the loop finishes or the table is missing, so the catch
                // below logs and reports every reload that does not take the early return.
                throw Exception("MobiPorcu.mUser.User_code null onResume reloading mUser")
            } catch (e: Exception) {
                Log.e("Error", e.message)
                Sentry.captureException(e)
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        try {
            // sin navegación hacia arriba fuera de los destinos principales
            val topLevelDestinationIds: Set<Int> = setOf(
                    R.id.nav_home, R.id.nav_choose,
                    R.id.nav_slideshow, R.id.nav_tools)
            // Builds the same configuration as onCreate again when the activity returns after
            // being stopped.
            appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinationIds)
                    .setDrawerLayout(drawerLayout)
                    .setFallbackOnNavigateUpListener { false }
                    .build()
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }
}
