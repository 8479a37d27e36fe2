/*
 * Build step, run by pom.xml after aapt: Debian's aapt keeps resource type 1 for attr, while R.java
 * gives drawable type 1, raw type 2 and style type 3. res/values/public.xml therefore pins every
 * id one type higher, and this moves each type down by one (attr, left empty, becomes the last
 * type) in resources.arsc and AndroidManifest.xml of each package named on the command line.
 * Usage: java build/ResourceIds.java PACKAGE...
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ResourceIds
{
	public static void main(String[] args) throws Exception
	{
		for(String name : args)
		{
			Path file = Path.of(name);
			Map<ZipEntry, byte[]> entries = new LinkedHashMap<>();
			int types = 0;
			try(ZipFile zip = new ZipFile(file.toFile()))
			{
				for(ZipEntry entry : zip.stream().toList()) entries.put(entry, zip.getInputStream(entry).readAllBytes());
			}
			for(Map.Entry<ZipEntry, byte[]> entry : entries.entrySet()) if(entry.getKey().getName().equals("resources.arsc")) types = table(ByteBuffer.wrap(entry.getValue()).order(ByteOrder.LITTLE_ENDIAN));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try(ZipOutputStream out = new ZipOutputStream(bytes))
			{
				for(Map.Entry<ZipEntry, byte[]> entry : entries.entrySet())
				{
					byte[] data = entry.getValue();
					String path = entry.getKey().getName();
					if(path.equals("resources.arsc") || path.equals("AndroidManifest.xml")) references(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), types);
					ZipEntry copy = new ZipEntry(path);
					copy.setMethod(entry.getKey().getMethod());
					if(copy.getMethod() == ZipEntry.STORED)
					{
						CRC32 crc = new CRC32();
						crc.update(data);
						copy.setSize(data.length);
						copy.setCrc(crc.getValue());
					}
					out.putNextEntry(copy);
					out.write(data);
					out.closeEntry();
				}
			}
			Files.write(file, bytes.toByteArray());
		}
	}

	/** Renumbers the type chunks and reorders the type names; returns the number of types. */
	static int table(ByteBuffer arsc)
	{
		int types = 0;
		for(int chunk = arsc.getShort(2); chunk < arsc.limit(); chunk += arsc.getInt(chunk + 4))
		{
			if(arsc.getShort(chunk) != 0x0200) continue;
			int pool = chunk + arsc.getInt(chunk + 268);
			types = arsc.getInt(pool + 8);
			int offsets = pool + arsc.getShort(pool + 2);
			int first = arsc.getInt(offsets);
			for(int index = 0; index < types - 1; index++) arsc.putInt(offsets + index * 4, arsc.getInt(offsets + index * 4 + 4));
			arsc.putInt(offsets + (types - 1) * 4, first);
			for(int inner = chunk + arsc.getShort(chunk + 2); inner < chunk + arsc.getInt(chunk + 4); inner += arsc.getInt(inner + 4))
			{
				int kind = arsc.getShort(inner);
				if(kind == 0x0201 || kind == 0x0202) arsc.put(inner + 8, (byte)shift(arsc.get(inner + 8), types));
			}
		}
		return types;
	}

	/** Moves every reference to one of this package's resources (0x7fTTEEEE) to its new type. */
	static void references(ByteBuffer data, int types)
	{
		for(int at = 0; at + 4 <= data.limit(); at += 4)
		{
			int value = data.getInt(at);
			int type = (value >> 16) & 0xff;
			if((value >>> 24) == 0x7f && type >= 1 && type <= types) data.putInt(at, (value & 0xff00ffff) | shift(type, types) << 16);
		}
	}

	static int shift(int type, int types)
	{
		return type == 1 ? types : type - 1;
	}
}
