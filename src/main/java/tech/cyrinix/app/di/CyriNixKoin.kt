package tech.cyrinix.app.di

import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.KoinAppDeclaration
import org.koin.dsl.module
import tech.cyrinix.app.BuildConfig
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.network.CyriNixNetworkService
import tech.cyrinix.app.core.network.CyriNixPlatformApiClient
import tech.cyrinix.app.integrations.createPlatformSystemIntegrationController
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * Starts Koin with the app's one module; every definition is a single, so the UI and the activity
 * share one view model. onCreate runs again on rotation: while Koin already runs, this does nothing.
 */
fun initCyriNixKoin(
    apiKey: String,
    backendUrl: String,
    enableLogging: Boolean,
    buildProfile: String,
    appVersion: String,
    appConfiguration: KoinAppDeclaration,
) {
    if (GlobalContext.getOrNull() != null) return
    startKoin {
        appConfiguration()
        if (enableLogging) androidLogger()
        modules(
            module {
                single { CyriNixRepository() }
                single { CyriNixNetworkService(apiKey) }
                single { CyriNixPlatformApiClient(rawConfiguredUrl = backendUrl, isReleaseBuild = BuildConfig.IS_RELEASE_BUILD) }
                single { createPlatformSystemIntegrationController() }
                single {
                    CyriNixAppViewModel(get(), get(), get(), get(), platformName = buildProfile, appVersionName = appVersion)
                }
            },
        )
    }
}
