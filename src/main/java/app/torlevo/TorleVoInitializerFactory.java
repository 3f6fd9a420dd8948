/*
 * Builds AnalyticsHelper instances for an injection graph from seven providers captured at
 * construction. Nothing is resolved until get(), which asks each provider for its current value
 * and passes the results to a new AnalyticsHelper, so every call yields a fresh instance. The
 * class implements the raw InstanceProvider, so callers receive Object and must cast it.
 */
package app.torlevo;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import app.core.CoreApp;
import app.executor.PerfExecutor;
import app.inject.InstanceProvider;
import app.lazyinject.LazyProvider;
import app.perfsettings.PerfSettingsSource;
import app.settings.SettingsSource;
import app.tracing.TraceSource;

public final class TorleVoInitializerFactory implements InstanceProvider {
  public final InstanceProvider<CoreApp> appProvider;
  public final InstanceProvider<LazyProvider<SettingsSource>> settingsProvider;
  public final InstanceProvider<TraceSource> traceProvider;
  public final InstanceProvider<LazyProvider<PerfSettingsSource>> perfSettingsProvider;
  public final InstanceProvider<RemoteConfigManager> remoteConfigProvider;
  public final InstanceProvider<PerfExecutor> executorProvider;
  public final InstanceProvider<SessionManager> sessionManagerProvider;

  public TorleVoInitializerFactory(InstanceProvider<CoreApp> appProvider,
      InstanceProvider<LazyProvider<SettingsSource>> settingsProvider, InstanceProvider<TraceSource> traceProvider,
      InstanceProvider<LazyProvider<PerfSettingsSource>> perfSettingsProvider,
      InstanceProvider<RemoteConfigManager> remoteConfigProvider,
      InstanceProvider<PerfExecutor> executorProvider,
      InstanceProvider<SessionManager> sessionManagerProvider) {
    this.appProvider = appProvider;
    this.settingsProvider = settingsProvider;
    this.traceProvider = traceProvider;
    this.perfSettingsProvider = perfSettingsProvider;
    this.remoteConfigProvider = remoteConfigProvider;
    this.executorProvider = executorProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public Object get() {
    // Java evaluates the arguments left to right, so the app provider is resolved first, then
    // settings, trace and the rest in order; no instance is cached here.
    return new AnalyticsHelper(
    		appProvider.get(),
    		settingsProvider.get(),
    		traceProvider.get(),
    		perfSettingsProvider.get(),
    		remoteConfigProvider.get(),
    		executorProvider.get(),
    		sessionManagerProvider.get());
  }
}
