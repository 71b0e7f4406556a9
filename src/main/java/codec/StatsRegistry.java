/*
 * Process-wide singleton that tracks Instrumented objects by numeric id, in separate maps for root
 * channels, channels and subchannels; servers and sockets maps are declared alongside them. Ids
 * come from each object's log id through getId and are stored as Long keys. Every map is
 * concurrent, so add and remove need no outside locking. Root channels and servers use skip-list
 * maps, which keep keys in id order. Adding an object whose id is already present replaces the
 * earlier entry, and removal matches by id only. TlsInfo records a TLS session's cipher suite and
 * first local and peer certificates, and SecurityHolder wraps a TlsInfo that must not be null.
 */
package codec;

import common.Preconditions;

import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public final class StatsRegistry
{
  private static final Logger logger = Logger.getLogger(StatsRegistry.class.getName());
  private static final StatsRegistry INSTANCE = new StatsRegistry();
  private final ConcurrentNavigableMap servers = new ConcurrentSkipListMap();
  private final ConcurrentNavigableMap rootChannels = new ConcurrentSkipListMap();
  private final ConcurrentMap subchannels = new ConcurrentHashMap();
  private final ConcurrentMap channels = new ConcurrentHashMap();
  private final ConcurrentMap sockets = new ConcurrentHashMap();
  
  public static long getId(WithLogId id)
  {
    return id.getLogId().getId();
  }
  
  public static StatsRegistry getInstance()
  {
    return INSTANCE;
  }
  
  public void addChannel(Instrumented channel)
  {
    putById(this.channels, channel);
  }
  
  public void addRootChannel(Instrumented channel)
  {
    putById(this.rootChannels, channel);
  }
  
  public void addSubchannel(Instrumented channel)
  {
    putById(this.subchannels, channel);
  }
  
  public void removeChannel(Instrumented channel)
  {
    removeById(this.channels, channel);
  }
  
  public void removeRootChannel(Instrumented channel)
  {
    removeById(this.rootChannels, channel);
  }
  
  public void removeSubchannel(Instrumented channel)
  {
    removeById(this.subchannels, channel);
  }
  
  private static void putById(Map currentStats, Instrumented channel)
  {
    Instrumented prev = (Instrumented)currentStats.put(
      Long.valueOf(getId(channel)), channel);
  }
  
  private static void removeById(Map currentStats, Instrumented stats)
  {
    Instrumented prev = 
      (Instrumented)currentStats.remove(Long.valueOf(getId(stats)));
  }
  
  public static final class SecurityHolder
  {
    public final StatsRegistry.TlsInfo security;
    
    public SecurityHolder(StatsRegistry.TlsInfo tlsInfo)
    {
      this.security = ((StatsRegistry.TlsInfo)Preconditions.checkNotNull(tlsInfo));
    }
  }
  
  public static final class TlsInfo
  {
    public final String cipherSuite;
    public final Certificate localCertificate;
    public final Certificate remoteCertificate;
    
    /**
     * Takes the first certificate of each chain; no local certificates gives a null local
     * certificate. When the peer is unverified, the exception is logged at FINE level with the
     * peer host and the remote certificate stays null instead of failing construction.
     */
    public TlsInfo(SSLSession session)
    {
      String cipherSuite = session.getCipherSuite();
      Certificate[] localCerts = session.getLocalCertificates();
      Certificate localCert = localCerts != null ? localCerts[0] : null;
      Certificate remoteCert = null;
      try
      {
        Certificate[] peerCerts = session.getPeerCertificates();
        if (peerCerts != null) {
          remoteCert = peerCerts[0];
        }
      }
      catch (SSLPeerUnverifiedException e)
      {
        StatsRegistry.logger.log(Level.FINE, String.format("Peer cert not available for peerHost=%s", new Object[] {session.getPeerHost() }), e);
      }
      this.cipherSuite = cipherSuite;
      this.localCertificate = localCert;
      this.remoteCertificate = remoteCert;
    }
  }
}
