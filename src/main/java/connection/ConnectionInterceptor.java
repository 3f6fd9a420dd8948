/*
 * Obtains a connection for a call, wraps it in a new Exchange, attaches that exchange to the call
 * and continues the chain with the same request. State flags are read and set while holding the
 * call's lock. Connection failures are recorded on the exchange finder before being rethrown as
 * RouteException.
 */
package connection;

import java.io.IOException;

import okhttp3.internal.connection.RouteException;

import http.HttpClient;
import http.Interceptor;
import http.Response;

import interceptor.Codec;
import interceptor.InterceptorChain;

/** Opens a connection to the target server and proceeds to the next interceptor. */
public final class ConnectionInterceptor implements Interceptor {
  public static final ConnectionInterceptor INSTANCE = new ConnectionInterceptor();

  @Override public Response intercept(Interceptor.Chain chain) throws IOException {
    InterceptorChain realChain = (InterceptorChain) chain;
    AppRegistry call = realChain.call;
    Response response;
    // A call takes exactly one exchange: it must still accept exchanges, and no exchange may be
    // open or already created.
    synchronized (call) {
      if (!call.acceptingExchanges) {
        throw new IllegalStateException("released");
      }
      if (call.exchangeOpen) {
        throw new IllegalStateException("Check failed.");
      }
      if (call.exchangeCreated) {
        throw new IllegalStateException("Check failed.");
      }
    }
    ExchangeFinder exchangeFinder = call.exchangeFinder;
    HttpClient client = call.client;
    Codec codec;
    try {
      // The last flag is true for any method other than GET.
      codec = exchangeFinder.find(
          realChain.connectTimeout,
          realChain.readTimeout,
          realChain.writeTimeout,
          0,
          client.retryOnConnectionFailure,
          !"GET".equals(realChain.request.method)).newCodec(client, realChain);
    } catch (RouteException e) {
      exchangeFinder.trackFailure(e.a);
      throw e;
    } catch (IOException e) {
      exchangeFinder.trackFailure(e);
      throw new RouteException(e);
    }
    Exchange exchange = new Exchange(call, call.eventListener, exchangeFinder, codec);
    call.activeExchange = exchange;
    call.exchange = exchange;
    synchronized (call) {
      call.exchangeCreated = true;
      call.exchangeOpen = true;
    }
    // Checked after the exchange is attached, so a cancel that arrives during connection setup
    // still stops the request here.
    if (call.canceled) throw new IOException("Canceled");
    response = InterceptorChain.copy(realChain, 0, exchange, null, 0, 0, 0, 61).proceed(realChain.request);
    return response;
  }
}
