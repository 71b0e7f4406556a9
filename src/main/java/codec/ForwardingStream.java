/*
 * Passes message and header writes straight to the Call that subclasses return from delegate().
 */
package codec;

public abstract class ForwardingStream
  extends PartialForwardingCall
{
  @Override
  protected abstract Call delegate();
  
  @Override
  public void writeMessage(Object message)
  {
    delegate().writeMessage(message);
  }
  
  @Override
  public void writeHeaders(Call.Listener headers, io.grpc.Metadata metadata)
  {
    delegate().writeHeaders(headers, metadata);
  }
}
