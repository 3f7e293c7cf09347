/*
 * Builds the app's shared objects from one Context: preferences, two Retrofit clients on one base
 * URL with different interceptor chains, device key and registration helpers, a transaction
 * source, a lazy token store and shared state. Initializers run top to bottom, so each property
 * can use only those above it.
 */
package app.container

import android.content.Context
import api.AuthApi
import api.CoroutineRunner
import app.signals.sync.SignalSyncHelper
import auth.TokenProvider
import config.ApiConfig
import interceptors.ApiInterceptor
import ir.galsalix.app.data.local.TokenStore
import ir.galsalix.app.device.DeviceKeyManager
import ir.galsalix.app.device.DeviceRegistrar
import java.util.concurrent.TimeUnit
import locator.AuthHandler
import locator.ContainerLocator
import locator.ServiceLocator
import preferences.PreferenceStore
import state.SharedState
import transactions.TransactionSource
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class AppContainer(context: Context) {
	init {
		// This is set before any property below exists, so a lookup through this provider during
		// construction sees unset fields.
		ServiceLocator.provider = { this }
	}

	val context: Context = context.applicationContext

	val preferences = PreferenceStore(this.context)

	val apiService: AuthApi = run {
		val clientBuilder = OkHttpClient.Builder()
		clientBuilder.interceptors().add(ApiInterceptor(2, preferences))
		clientBuilder.connectTimeout(15L, TimeUnit.SECONDS)
		clientBuilder.readTimeout(30L, TimeUnit.SECONDS)
		val client = clientBuilder.build()

		val retrofitBuilder = Retrofit.Builder()
		// Retrofit requires a base URL ending in a slash, so one is appended.
		retrofitBuilder.baseUrl("${ApiConfig.baseUrl}/")
		retrofitBuilder.client(client)
		// Fails fast with a named exception if no Moshi instance has been set up.
		val moshi = CoroutineRunner.moshi ?: throw NullPointerException("moshi == null")
		retrofitBuilder.addConverterFactory(MoshiConverterFactory.create(moshi))
		retrofitBuilder.build().create(AuthApi::class.java)
	}

	val deviceKeyManager: DeviceKeyManager = DeviceKeyManager()

	val deviceRegistrar: DeviceRegistrar = DeviceRegistrar(apiService, preferences, deviceKeyManager)

	val transactionQueue: TransactionSource = TransactionSource(this.context, 29)

	val tokenStore: TokenStore by lazy { TokenStore(this.context) }

	val signalSync: SignalSyncHelper = run {
		val clientBuilder = OkHttpClient.Builder()
		// OkHttp runs application interceptors in the order they are added, so this one sees each
		// request before the token interceptor does.
		clientBuilder.interceptors().add(ApiInterceptor(4) { preferences })
		// The token is read through the property reference, so the store is only created when a request needs it.
		clientBuilder.interceptors().add(ApiInterceptor(TokenProvider(this::tokenStore), AuthHandler(2)))
		clientBuilder.connectTimeout(15L, TimeUnit.SECONDS)
		clientBuilder.readTimeout(30L, TimeUnit.SECONDS)
		val client = clientBuilder.build()

		val retrofitBuilder = Retrofit.Builder()
		retrofitBuilder.baseUrl("${ApiConfig.baseUrl}/")
		retrofitBuilder.client(client)
		retrofitBuilder.addConverterFactory(MoshiConverterFactory.create(CoroutineRunner.moshi))
		SignalSyncHelper(retrofitBuilder.build())
	}

	/**
	 * Returns the same instance as signalSync rather than building another.
	 */
	val sessionProvider by lazy { signalSync }

	init {
		// Registered after signalSync but before sharedState, which is still unset if this
		// provider is used during construction.
		ContainerLocator.provider = { this }
	}

	val sharedState: SharedState = SharedState()
}
