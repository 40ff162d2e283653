/*
 * Builds DefaultPingService objects for Dagger. The get method pulls a PingEventWebService from
 * the stored provider and passes it to newInstance, which calls the constructor. The create method
 * wraps a provider in a new factory.
 */
package com.solrivia.mobile.pingWebService.pingService;

import com.solrivia.mobile.pingWebService.PingEventWebService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class DefaultPingService_Factory implements Factory<DefaultPingService> {
  private final Provider<PingEventWebService> pingEventWebServiceProvider;

  public DefaultPingService_Factory(Provider<PingEventWebService> pingEventWebServiceProvider) {
    this.pingEventWebServiceProvider = pingEventWebServiceProvider;
  }

  @Override
  public DefaultPingService get() {
    // The provider is asked on every call, so each get returns a new DefaultPingService; the web
    // service inside may be shared if the provider reuses it.
    return newInstance(pingEventWebServiceProvider.get());
  }

  public static DefaultPingService_Factory create(
      Provider<PingEventWebService> pingEventWebServiceProvider) {
    return new DefaultPingService_Factory(pingEventWebServiceProvider);
  }

  /**
   * Builds the service directly from a web service the caller already holds, with no provider
   * involved.
   */
  public static DefaultPingService newInstance(PingEventWebService pingEventWebService) {
    return new DefaultPingService(pingEventWebService);
  }
}
