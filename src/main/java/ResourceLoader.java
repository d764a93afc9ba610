/*
 * Loads binary resources from the application JAR, either as loose files or from numbered pak
 * archives, of which only one is held in memory at a time. Integer ids pick a pak and entry, while
 * names are matched by String.hashCode against the loaded pak's table, falling back to a loose
 * file of that name. loadPak reads the whole pak into resourceData and release drops it, so asking
 * for an entry of a different pak evicts the current one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceLoader
{
    private static DataInputStream pakStream;
    private static int nameHashes[];
    private static int resourceOffsets[];
    private static int resourceSizes[];
    private static byte resourceData[][];
    private static int currentPak = -1;

    // high 16 bits: pak number (0 means a loose "<index>.res" file), low 16 bits: entry index
    public static byte[] getResourceById(int id)
    {
        // -1 is the no-resource id.
        if(id == -1)
            return null;
        int index = id & 0xffff;
        int pak = id >> 16 & 0xffff;
        byte data[] = null;
        try
        {
            if(pak == 0)
            {
                // Loose resource files carry a 4-byte header that is skipped, e.g. id 7 reads
                // 7.res.
                data = readResourceFile(index + ".res", true);
            } else
            {
                if(currentPak != pak)
                    loadPak(pak);
                // Any failure, such as an index past the pak's count or a pak that failed to load,
                // is swallowed and yields null.
                data = resourceData[index];
            }
        }
        catch(Exception exception) { }
        return data;
    }

    // Loads the pak that holds the id, so that its entries are found by name too
    public static void prepare(int id)
    {
        int pak = id >> 16 & 0xffff;
        if(pak != 0 && currentPak != pak)
            loadPak(pak);
    }

    /**
     * Only the currently loaded pak is searched, so callers use prepare first; the first matching
     * hash wins. Unmatched names are read as loose files without skipping a header.
     */
    public static byte[] getResource(String name)
    {
        int hash = name.hashCode();
        int id = -1;
        if(currentPak != -1)
        {
            for(int k = 0; k < nameHashes.length; k++)
                if(nameHashes[k] == hash)
                {
                    id = currentPak << 16 | k;
                    break;
                }

        }
        if(id != -1)
            return getResourceById(id);
        else
            return readResourceFile(name, false);
    }

    public static InputStream openStream(String name)
    {
        InputStream stream = null;
        try
        {
            // The JAR copy is preferred; the pak lookup is the fallback.
            stream = GameScreen.midlet.getClass().getResourceAsStream("/" + name);
        }
        catch(Exception exception) { }
        if(stream == null)
            try
            {
                byte data[] = getResource(name);
                if(data == null)
                    return null;
                else
                    return new ByteArrayInputStream(data);
            }
            catch(Exception exception1) { }
        return stream;
    }

    public static byte[] readFile(String name)
    {
        return readResourceFile(name, false);
    }

    private static byte[] readResourceFile(String name, boolean skipHeader)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A missing resource gives a null stream, and the resulting exception makes the method
            // return null.
            InputStream in = GameScreen.midlet.getClass().getResourceAsStream("/" + name);
            if(skipHeader)
                in.skip(4L);
            for(int b = 0; (b = in.read()) != -1;)
                out.write(b);

            in.close();
            return out.toByteArray();
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static void release()
    {
        currentPak = -1;
        resourceOffsets = null;
        resourceSizes = null;
        nameHashes = null;
        resourceData = null;
        try
        {
            if(pakStream != null)
            {
                pakStream.close();
                pakStream = null;
            }
        }
        catch(Exception exception) { }
        // Requests collection so the freed pak data can be reclaimed before the next load.
        System.gc();
    }

    private static void loadPak(int pak)
    {
        if(currentPak != -1)
            release();
        currentPak = pak;
        pakStream = new DataInputStream(GameScreen.midlet.getClass().getResourceAsStream("/" + pak + ".pak"));
        try
        {
            // Pak layout: a short entry count, then per entry an int name hash, offset and size,
            // then the entry bytes back to back in table order; offsets are not used for reading
            // and are dropped afterwards.
            short count = pakStream.readShort();
            resourceOffsets = new int[count];
            resourceSizes = new int[count];
            nameHashes = new int[count];
            for(int i = 0; i < count; i++)
            {
                nameHashes[i] = pakStream.readInt();
                resourceOffsets[i] = pakStream.readInt();
                resourceSizes[i] = pakStream.readInt();
            }

            resourceData = new byte[count][];
            for(int i = 0; i < count; i++)
            {
                resourceData[i] = new byte[resourceSizes[i]];
                pakStream.readFully(resourceData[i]);
            }

            resourceOffsets = null;
            resourceSizes = null;
            pakStream.close();
            pakStream = null;
        }
        catch(Exception exception)
        {
            // On failure everything is released and currentPak returns to -1, so a later request
            // retries the load.
            release();
        }
    }
}
