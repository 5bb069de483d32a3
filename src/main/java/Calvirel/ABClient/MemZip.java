package Calvirel.ABClient;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class MemZip
{
	/**
	 * Compresses in one deflate call into a buffer of input length + 1/1000 of it + 200, which holds
	 * the 5 bytes that each stored block of at least 16 KB adds to data that does not compress,
	 * returning only the bytes written.
	 */
	public static byte[] Deflate(byte[] buf)
	{
		Deflater compresser = new Deflater();
        compresser.setInput(buf);
        compresser.finish();
        byte[] output = new byte[buf.length + buf.length / 1000 + 200];
        int cmprLen = compresser.deflate(output);
        compresser.end();
        byte[] compressed = new byte[cmprLen];
        for (int i = 0; i < compressed.length; i++) 
        {
        	compressed[i] = output[i];
        }
        return compressed;
	}
	
	/**
	 * Returns the Base64 (no line wraps) of the deflated UTF-8 bytes, or null if encoding fails.
	 */
	public static String Deflate(String src, int chunkSize)
	{
		try 
		{
			byte[] inBuf = src.getBytes("UTF-8");
			
			byte[] compressed = Deflate(inBuf);
	        return Base64.encodeToString(compressed, Base64.NO_WRAP);
		} 
		catch (Exception e)
		{
			return null;
		}
	}
	
	// A negative decompressSize limits the output to 30 times the input length
	public static byte[] Inflate(byte[]buf,int decompressSize)
	{
		Inflater decompresser = new Inflater();
		try
		{
	        decompresser.setInput(buf);
	        int limit;
	        // For example, a 100-byte input with a negative size gets a limit of 3000 bytes.
	        if(decompressSize<0)
	        {
	        	limit = buf.length * 30;
	        }
	        else
	        {
	        	limit = decompressSize;
	        }
	        // the output grows with the data actually inflated, never beyond limit
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        // Reads in chunks of at most 8192 bytes and never requests past the limit, so output
	        // is at most limit bytes.
	        byte[] chunk = new byte[Math.min(limit, 8192)];
	        while(!decompresser.finished() && out.size() < limit)
	        {
	        	int n = decompresser.inflate(chunk, 0, Math.min(chunk.length, limit - out.size()));
	        	// A zero return means the inflater needs more input or a dictionary. Stopping here
	        	// returns what has been inflated so far.
	        	if(n <= 0)
	        	{
	        		break;
	        	}
	        	out.write(chunk, 0, n);
	        }
	        return out.toByteArray();
		}
		 catch (Exception e)
	    {
			return null;
		}
		finally
		{
			decompresser.end();
		}
	}
}
