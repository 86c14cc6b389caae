// Stand-in for the Siemens phone: its "resource:NAME" connection scheme, which serves a file from the
// MIDlet's own JAR. MicroEmulator finds it by the scheme's name and hands it the whole URL.
package org.microemu.cldc.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, InputConnection {

  private InputStream in;

  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
      throws IOException {
    String file = name.substring(name.indexOf(':') + 1);
    // MicroEmulator names the MIDlet's own class loader here, or none when the MIDlet comes from
    // the class path that also holds this class (--appclassloader system).
    ClassLoader midlet = MIDletResourceLoader.classLoader;
    in = (midlet != null ? midlet : getClass().getClassLoader()).getResourceAsStream(file);
    if (in == null)
      throw new ConnectionNotFoundException(name);
    return this;
  }

  public InputStream openInputStream() {
    return in;
  }

  public DataInputStream openDataInputStream() {
    return new DataInputStream(in);
  }

  // Closing the connection leaves the stream it gave open for its reader.
  public void close() {
  }
}
