/*
 * Stand-in: a Robolectric shadow of android.util.apk.MemoryMappedFileDataSource, which checks an
 * APK's signature over a memory-mapped DirectByteBuffer that the JDK does not let Android's code
 * build. It reads the same bytes of the file instead and hands them to the digester. Registered
 * for tests and the start in src/test/resources/robolectric.properties.
 */
package in.pelnovel.app.stubs;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource
{
	@RealObject private Object real;

	@Implementation
	protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws IOException
	{
		long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
		// Not closed: the descriptor belongs to the verifier.
		FileChannel file = new FileInputStream(ReflectionHelpers.<FileDescriptor>getField(real, "mFd")).getChannel();
		ByteBuffer buffer = ByteBuffer.allocate(size);
		while(buffer.hasRemaining()) if(file.read(buffer, start + buffer.position()) < 0) throw new EOFException();
		buffer.flip();
		ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
	}
}
