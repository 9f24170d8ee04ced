/*
 * Loads the packaged resource "b" once into memory and serves UTF-8 text from it by string id,
 * using a per-group table of start offsets. It also reads small byte tables from other resources,
 * caches PNG images by numeric id, and hands out raw data streams. loadResources must run first:
 * it creates the instance every other method uses to reach getResourceAsStream, and it allocates
 * images and offsets. Text lookups then slice the shared data buffer with offsets, whose contents
 * loadOffsets can swap for another group at any time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
	/**
	 * Used only as the object whose class locates resources.
	 */
	private static ResourceLoader instance = null;
	/**
	 * Start position of each string within data, filled by loadOffsets; its length is stringCount.
	 */
	private static int[] offsets = null;
	private static int nextTextId = -2;
	/**
	 * Image cache indexed by id, allocated with 50 slots in loadResources, so getImage ids must
	 * stay below 50.
	 */
	private static Image[] images = null;
	/**
	 * Each unit shifts the offset table read by loadOffsets 7 bytes further into the resource.
	 */
	public static short recordOffset = 0;
	/**
	 * End position of the last string, since getFormattedString has no following offset for it.
	 */
	private static int totalLength = 0;
	private static int stringCount = 0;
	private static String resourcePath = "b";
    public static final byte TAG_22 = 22;
    public static final byte TAG_23 = 23;
    public static final byte TAG_24 = 24;
    public static final byte TAG_25 = 25;
    public static final byte TAG_26 = 26;
    public static final byte TAG_27 = 27;
    public static final byte TAG_30 = 30;
    public static final byte TAG_31 = 31;
    public static final byte TAG_32 = 32;
    public static final byte TAG_33 = 33;
    public static final byte TAG_34 = 34;
    public static final byte TAG_35 = 35;
    public static final byte TAG_36 = 36;
    public static final byte TAG_37 = 37;
    public static final byte TAG_38 = 38;
    public static final byte TAG_39 = 39;
    public static final byte TAG_40 = 40;
    public static final byte TAG_41 = 41;
    public static final byte TAG_42 = 42;
    public static final byte TAG_43 = 43;
    public static final byte TAG_44 = 44;
    public static final byte TAG_51 = 51;
    public static final byte TAG_48 = 48;
    public static final byte TAG_49 = 49;
    
	
    private ResourceLoader()
	{
	}
    
	public static void loadResources()
	{
        if (instance == null)
        {
            instance = new ResourceLoader();
        }
        // The resource is opened twice: once to buffer all of it, then again to read the count
        // header from its start.
        DataInputStream dataInput = null;
        try
        {
            InputStream inputStream = instance.getClass().getResourceAsStream(resourcePath);
            dataInput = new DataInputStream(inputStream);
            
            // data holds the whole resource, the same length as totalLength below, and string
            // offsets index into it.
            data = new byte[inputStream.available()];
            dataInput.readFully(data);
            dataInput.close();
            dataInput = null;
        
        }
        catch (Exception e)
        {
            System.out.println("read datainputstream error:"+e);
        }
        
        try
        {
            images = new Image[50];
            InputStream inputStream = instance.getClass().getResourceAsStream(resourcePath);
            dataInput = new DataInputStream(inputStream);
            // Taken from a fresh stream, so it covers the whole resource, including the header.
            totalLength = inputStream.available();
            // The first two bytes give the number of strings, which sizes offsets.
            stringCount = dataInput.readShort();
            dataInput.close();
            dataInput = null;
            offsets = new int[stringCount];
            nextTextId = -2;
            // setting slot 12 holds the active string group
            loadOffsets(Flags.getOption(12));
        }
        catch (Exception e) 
        {
        }
    }
    
    public static byte[] readByteGrid(String resourceName)
    {
        byte[] result = null;
        DataInputStream dataInput = null;
        try
        {
            InputStream inputStream = instance.getClass().getResourceAsStream(resourceName);
            dataInput = new DataInputStream(inputStream);
            byte rows = dataInput.readByte();
            byte columns = dataInput.readByte();
            // Example: rows 2 and columns 3 over bytes 2,3,a,b,c,x,d,e,f give a,b,c,d,e,f, stored
            // row by row.
            result = new byte[rows * columns];
            int i = 0;
            while (i < rows)
            {
                // Each row after the first is preceded by one byte that is read and dropped.
                if (i != 0)
                {
                    dataInput.readByte();
                }
                int j = 0;
                while (j < columns)
                {
                    result[i * columns + j] = dataInput.readByte();
                    ++j;
                }
                ++i;
            }
            dataInput.close();
            dataInput = null;
            return result;
        }
        catch (IOException e)
        {
            dataInput = null;
            System.out.println("exception:"+e);
        }
        return result;
    }

   
    public static byte[][] readRgbBlocks(String resourceName)
    {
        byte[][] result = null;
        DataInputStream dataInput = null;
        try
        {
            InputStream inputStream = instance.getClass().getResourceAsStream(resourceName);
            dataInput = new DataInputStream(inputStream);
            // Layout: a block count, then for each block one skipped byte, a pixel count, and per
            // pixel one skipped byte followed by three kept bytes.
            byte blockCount = dataInput.readByte();
            result = new byte[blockCount][];
            int i = 0;
            while (i < blockCount)
            {
                dataInput.skip(1L);
                byte pixelCount = dataInput.readByte();
                // Example: a pixel count of 4 gives a 12-byte row holding the kept bytes in order.
                result[i] = new byte[pixelCount * 3];
                int j = 0;
                while (j < pixelCount)
                {
                    dataInput.skip(1L);
                    int k = 0;
                    while (k < 3)
                    {
                        result[i][j * 3 + k] = dataInput.readByte();
                        ++k;
                    }
                    ++j;
                }
                ++i;
            }
            dataInput.close();
            dataInput = null;
            return result;
        }
        catch (IOException e)
        {
            dataInput = null;
            System.out.println("exception:"+e);
        }
        return result;
    }
	
    /**
     * The caller owns the returned stream and must close it; on an exception the result is null.
     */
    public static DataInputStream openStream(String resourceName)
    {
        DataInputStream result = null;
        try
        {
            InputStream inputStream = instance.getClass().getResourceAsStream(resourceName);
            result = new DataInputStream(inputStream);
        }
        catch (Exception e)
        {
        }
        return result;
    }

       
    public static void clearImages()
    {
        int j = 0;
        // Each slot is cleared so the images can be collected; images must already be allocated by
        // loadResources.
        while (j < images.length)
        {
            if (images[j] != null)
            {
                images[j] = null;
            }
            ++j;
        }
        System.gc();
        Thread.yield();
    }
    
	private static byte[] data = null;
    public static Image getImage(int id)
    {
        Image result = null;
        if (id != -1)
        {
            // Clearing the sign bit keeps the cache index non-negative, while the file name below
            // still uses the raw id, e.g. id 5 loads "/5.png" into images[5].
            int imageIndex = id & 0x7fffffff;
            result = images[imageIndex];
            if (result == null)
            {
                try
                {
                    result = Image.createImage(new StringBuffer().append("/").append(id).append(".png").toString());
                }
                catch (Exception e)
                {
                    result = null;
                    System.out.println(new StringBuffer().append("create image ").append(id).append(" error:").append(e).toString());
                }
                // A failed load stores null here, so the next call for the same id tries the file
                // again.
                images[imageIndex] = result;
            }
        }
        return result;
    }

       
    /**
     * Same file naming as getImage, but the image goes in no cache and errors are silently turned
     * into null.
     */
    public static Image createImageUncached(int id)
    {
        Image result = null;
        if (id != -1)
        {
            try
            {
                result = Image.createImage(new StringBuffer().append("/").append(id).append(".png").toString());
            }
            catch (Exception e)
            {
                result = null;
            }
        }
        return result;
    }

	
	public static void loadOffsets(int groupId)
	{
        try
        {
            // The group choice is stored before the read, so it stays recorded even if reading the
            // table fails.
            Flags.setOption(12, groupId);
            InputStream inputStream = instance.getClass().getResourceAsStream(resourcePath);

            DataInputStream dataInput = new DataInputStream(inputStream);
           
            // skip to this group's offset table
            int skipBytes = 4 * groupId * 127 + recordOffset * 7 + 2;
            dataInput.skipBytes(skipBytes);

            int i = 0;
            // Reads exactly stringCount big-endian ints, one per string.
            while (i < offsets.length)
            {
                offsets[i++] = dataInput.readInt();
            }

            dataInput.close();
            dataInput = null;
            nextTextId = -2;
        }
        catch (Exception e)
        {
        }
    }
    
         
    /**
     * Replaces only the first match and returns source unchanged when searchStr is absent.
     */
    private static String replaceFirst(String source, String searchStr, String replacement)
    {
        int pos = source.indexOf(searchStr);
        if (pos < 0) return source;
        return new StringBuffer().append(source.substring(0, pos)).append(replacement).append(source.substring(pos+searchStr.length())).toString();
    }

    
    /**
     * Passing null arguments means no placeholder is replaced.
     */
    public synchronized static String getString(int textId)
    {
        return getFormattedString(textId, null);
    }
    
    
    public synchronized static String getFormattedString(int textId, String[] arguments)
    {
        String result = null;
        // -1 means no text and yields null without touching the buffers.
        if (textId == -1)
        {
            return null;
        }
        try
        {
            if (result == null)
            {
                byte[] stringBytes = null;
                // A string runs up to the next string's offset, e.g. offsets 100 and 112 give 12
                // bytes; the last one runs to totalLength.
                if (textId + 1 < stringCount)
                {
                    stringBytes = new byte[offsets[textId+1] - offsets[textId]];
                }
                else
                {
                    stringBytes = new byte[totalLength - offsets[textId]];
                }
                System.arraycopy(data, offsets[textId], stringBytes, 0, stringBytes.length);
                result = new String(stringBytes, "UTF-8");
                stringBytes = null;
                // nextTextId points at the string after this one, or is -2 after the last.
                if (textId < offsets.length - 1)
                {
                    nextTextId = textId + 1;
                }
                else
                {
                    nextTextId = -2;
                }
            }
            if (arguments != null)
            {
                // A single argument fills "%U"; several fill "%0U", "%1U" and so on by position,
                // each only at its first occurrence.
                if (arguments.length == 1)
                {
                    result = replaceFirst(result, "%U", arguments[0]);
                }
                else
                {
                    int i = 0;
                    while (i < arguments.length)
                    {
                        result = replaceFirst(result, new StringBuffer().append("%").append(i).append("U").toString(), arguments[i]);
                        ++i;
                    }
                }
            }
        }
        catch (IOException e)
        {
            System.out.println(new StringBuffer().append("read str error: ").append(e).toString());
        }
        return result;
    }


}
