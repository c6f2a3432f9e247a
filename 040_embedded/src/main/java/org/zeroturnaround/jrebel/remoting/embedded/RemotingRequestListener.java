package org.zeroturnaround.jrebel.remoting.embedded;

import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletRequest;
import com.talnolio.jrebel.bundled.javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;
import org.zeroturnaround.javarebel.remoting.root.endpoint.util.RequestInterceptorUtil;

/**
 * Passes the IDE's remoting requests that reach the embedded endpoint to the agent's remoting.
 */
public class RemotingRequestListener {

  private static final Logger log = LoggerFactory.getLogger( "Remoting" );

  /**
   * @return true if the request was a remoting one and is answered
   */
  public boolean rawRequest( RebelServletContext ctx, final HttpServletRequest request, final HttpServletResponse response ) {
    String queryHeader = request.getHeader( "x-rebel-stats" ) != null ? request.getHeader( "x-rebel-stats" ) : request.getHeader( "x-rebel-info" );
    if ( !RequestInterceptorUtil.checkAndLogIsRemotingRequest( request.getMethod(), request.getHeader( "x-rebel-id" ), queryHeader,
        String.valueOf( request.getRequestURL() ) ) ) {
      return false;
    }
    RequestInterceptorUtil.runningRemotingRequestCount.incrementAndGet();
    try {
      boolean handled = RemotingIntegrationFactory.getInstance().handle( new RemotingRequestFacade() {

        public String getHeader( String name ) {
          return request.getHeader( name );
        }

        public InputStream getInputStream() throws IOException {
          return request.getInputStream();
        }
      }, new RemotingResponseFacade() {

        public void setHeader( String name, String value ) {
          response.setHeader( name, value );
        }

        public OutputStream getOutputStream() throws IOException {
          return response.getOutputStream();
        }
      } );
      if ( handled ) {
        response.flushBuffer();
      }
      return handled;
    } catch ( IOException e ) {
      log.error( "Remoting request failed", e );
      return false;
    } finally {
      RequestInterceptorUtil.runningRemotingRequestCount.decrementAndGet();
    }
  }
}
