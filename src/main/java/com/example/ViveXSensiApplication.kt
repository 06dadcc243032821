package com.example

import android.app.Application
import androidx.work.Configuration

/**
 * Initialises WorkManager on first use (for the owner's polling), since no manifest-declared
 * startup provider runs here.
 */
class ViveXSensiApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
