/*
 * Fetches resources over HTTP, from the app's internal files or from bundled assets, and parses
 * XML text with SAX. FileGrab and executePost read a body into a byte array, unzipping it when the
 * Content-Encoding header or a .gz/.gzip name calls for it. They wrap either the bytes or an error
 * code and message in a RequestResponse, while XMLParser builds one from the contents gathered by
 * an XMLContentHandler. FileGrab keeps its streams in the instance fields, which stay set after it
 * returns until cleanup closes and clears them; executePost uses locals. Both network readers may
 * switch the request's cache policy to skip based on response headers.
 */
package com.minevel.DataManagement;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XMLGetter
{
	/**
	 * Chunk size for every copy loop: bodies move into the byte buffer 8192 bytes at a time.
	 */
	private static final int BUFFER_SIZE = 8192;
	/**
	 * Streams opened by FileGrab; whichever of bis or zis is non-null decides what its finally
	 * block closes and what its end-of-method check sees, and cleanup closes all three.
	 */
	private BufferedInputStream bis = null;
	private GZIPInputStream zis = null;
	private ByteArrayOutputStream out = null;
	
	/**
	 * Returns a RequestResponse built from the handler's gathered contents, code 3 when the text
	 * is only an empty par element, or code 4 with paramXml and the trace when parsing throws or
	 * memory runs out. paramXml is used only in those messages, and elements goes to the
	 * XMLContentHandler.
	 */
	public RequestResponse XMLParser(String paramXml,String XMLContents,ArrayList<String> elements)
	{
		RequestResponse  rr = null;
		
		try
		{
			String xml = XMLContents;
			xml = xml.trim();

			// Anything before the XML declaration is dropped, so stray leading text returned with
			// the body does not reach the parser.
			int bofXML = xml.indexOf("<?xml");
			if (-1 != bofXML)
				xml = xml.substring(bofXML);
			
			if (xml.contains("<par/>"))
				xml.replace("<par/>", "<par></par>");

			// For par documents a DOCTYPE is inserted before the first par tag and the text is cut
			// after its last '>'. Example: "<?xml version='1.0'?><par><a/>x" keeps up to <a/>, and
			// since it has no </par> it gains a newline and </par>.
			if (xml.contains("<par>"))
			{
				xml = xml.replaceFirst("<par>", "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><par>");
				int fList = xml.lastIndexOf("</par>");
				
				if (fList != -1)
					xml = xml.substring(0, xml.lastIndexOf(">") + 1);
				else
					xml = xml.substring(0, xml.lastIndexOf(">") + 1) + "\n" + "</par>";
			}
			
			// An empty main element, in any of the listed line-break forms, is rejected with code
			// 3 before any parser is built.
			if (    xml.contains("<par></par>") ||
					xml.contains("<par/>") ||
					xml.contains("<par>\r\n</par>") || 
					xml.contains("<par>\n</par>") ||  
					xml.contains("<par>\r</par>") ||
					0 == xml.length() || null == xml)	
				rr = new RequestResponse(3,"XML file not well formatted: Either no contents or it doesn't have an open/closed main tag");
			else
			{
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				// These features keep the parser from fetching external entities or the external
				// DTD named by the inserted DOCTYPE; if a feature is unsupported, setParserFeature
				// logs it and parsing goes on.
				setParserFeature(spf, "http://xml.org/sax/features/external-general-entities", false);
				setParserFeature(spf, "http://xml.org/sax/features/external-parameter-entities", false);
				setParserFeature(spf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	   			SAXParser sp = spf.newSAXParser();
	   			XMLReader xr = sp.getXMLReader();
	   		
				XMLContentHandler xch = new XMLContentHandler(elements);

				xr.setContentHandler(xch);
				xr.parse(new InputSource(new StringReader(xml)));
				rr = new RequestResponse(xch.getContents());
			}
		}
		catch (Exception e)
		{
			rr = new RequestResponse(4, "Error parsing file " + paramXml + " with error: " + Log.getStackTraceString(e) );
		}
		catch (OutOfMemoryError e)
		{
			rr = new RequestResponse(4, "Error parsing file " + paramXml + " with error: OutOfMemory" );
		}
				
		return rr;
	}
	
	/**
	 * Sets one factory feature, logging instead of failing when the parser implementation rejects
	 * it.
	 */
	private static void setParserFeature(SAXParserFactory spf, String feature, boolean value)
	{
		try
		{
			spf.setFeature(feature, value);
		}
		catch (Exception e)
		{
			DebugClass.Log("XML parser feature not supported: " + feature);
		}
	}
	
	/**
	 * Downloads url into the destination file and returns true only when the copy finishes. It
	 * returns false when the host check fails, or when any exception is raised, which is logged
	 * first.
	 */
	public boolean FileGrabTempFile(String url, String destination)
	{
		boolean success = false;
		
		if (ACoreServices.isHostReachable(url)) 
		{
		    HttpURLConnection conn = null;
		    try
			{
		    	// Only spaces are escaped; for example "a b.xml" becomes "a%20b.xml".
		    	URL uurl = new URL(url.replace(" ", "%20"));
		    	conn = (HttpURLConnection)uurl.openConnection();
				conn.setDoInput(true);
				// Both connecting and reading time out after 30 seconds.
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.connect();
				
				File d = new File(destination);
				// Any existing file at destination is removed before the copy writes the new one.
				d.delete();
				FileUtils.copyInputStreamToFile(conn.getInputStream(), new File(destination));
				
				if (conn != null)
					conn.disconnect();
				
				success = true;
			}
			catch(Exception ex)
			{
				DebugClass.Log("FileGrabTempFile exception: " + Log.getStackTraceString(ex));
				if (conn != null)
					conn.disconnect();
			}
		}
		
		return success;
	}
	
	/**
	 * Loads a resource as raw bytes, using localURL in place of dr.resource as the name when
	 * given. A name containing "http" is fetched over the network, and the literal "IgniteXML"
	 * reads dr.resource from the IgniteXML folder of the internal files directory. Any other name
	 * is opened under the local base path in the app assets. An unreachable host gives code 0 and
	 * exceptions give code 1.
	 */
	public RequestResponse FileGrab(DataRequest dr, String localURL)
	{
		RequestResponse rr = null;
	
		String filename;
		if (localURL != null)
			filename = localURL;
		else
			filename = dr.resource;
		
				
		// This is a substring test, so any name containing http anywhere takes the network path.
		if(filename.contains("http"))
		{
			if (ACoreServices.isHostReachable(filename)) 
			{
				InputStream is = null;
				HttpURLConnection conn = null;
				
				try
				{
					URL url = new URL(filename.replace(" ", "%20"));
					conn = (HttpURLConnection)url.openConnection();
					conn.setDoInput(true);
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.connect();
					
					is =  conn.getInputStream();
					
					// detect skip cache header options
					checkForSkipCache(conn, dr);
					
					// The body is gzip-decoded when Content-Encoding says gzip or the name ends in
					// .gz or .gzip; otherwise it is copied as is.
					out = new ByteArrayOutputStream();
			        byte[] buf = new byte[BUFFER_SIZE];
			        int readBytes = -1;

			        if (checkForGzip(conn) || filename.endsWith(".gz") || filename.endsWith(".gzip")) 
			        {
			        	zis = new GZIPInputStream(new BufferedInputStream(is));
			        	while ((readBytes = zis.read(buf)) != -1) 
			            {
			        		out.write(buf, 0, readBytes);
			            }
			        }
			        else
			        {
				        bis = new BufferedInputStream(is);
			            while ((readBytes = bis.read(buf)) != -1) 
			            {
			                out.write(buf, 0, readBytes);
			            } 
			        }
			        
					if (is != null)
						is.close();
					
					rr = new RequestResponse(out.toByteArray());
				}
				catch(Exception ex)
				{
					return new RequestResponse(1,"FileGrab http connection exception: " + Log.getStackTraceString(ex));
				}
				finally
				{
					// Only one of zis or bis is closed, because closing the outer gzip stream also
					// closes the buffered stream under it. A return from this finally replaces any
					// value returned by the try or catch.
					try 
					{
						if (zis != null)
							zis.close();
						else if (bis != null)
							bis.close();
						
						if (conn != null)
							conn.disconnect();
					} 
					catch (IOException e) 
					{
						return new RequestResponse(1,"FileGrab http connection finally exception: " + Log.getStackTraceString(e));
					}
				}
			}
			else
				return new RequestResponse(0,"Host unreachable: No internet connection or timed-out");
		}
		else
		{
			// locally stored IgniteXML files
			if (localURL != null && localURL.equals("IgniteXML"))
			{
				// Reads the named internal file fully into out with the same chunked loop as the
				// network branch, choosing gzip by the name's extension alone.
				InputStream is = null;
				try
				{
					is = new FileInputStream(CoreGlobalSettings.getIntFilesDir() + "IgniteXML/" + dr.resource);
					byte[] buf = new byte[BUFFER_SIZE];
					int readBytes = -1;
					
					out = new ByteArrayOutputStream();
					
					if (filename.endsWith(".gz") || filename.endsWith(".gzip")) 
			        {
						zis = new GZIPInputStream(new BufferedInputStream(is));
						while ((readBytes = zis.read(buf)) != -1) 
			            {
							out.write(buf, 0, readBytes);
			            }
			        }
			        else
			        {
				        bis = new BufferedInputStream(is);
			            while ((readBytes = bis.read(buf)) != -1) 
			            {
			                out.write(buf, 0, readBytes);
			            } 
			        }
			        
					if (is != null)
						is.close();
					
					rr = new RequestResponse(out.toByteArray());
				}
				catch(Exception e1)
				{
					return new RequestResponse(1,"FileGrab assets connection exception: " + Log.getStackTraceString(e1));
				}
				finally
				{
				try
				{
					if (zis != null)
						zis.close();
					else if (bis != null)
						bis.close();
					if (is != null)
						is.close();
				} 
				catch (IOException ex) 
				{
					return new RequestResponse(1,"FileGrab assets connection finally exception: " + Log.getStackTraceString(ex));
				}
			}
			}
			else
			{
				// An asset that cannot be opened ends in code 1 from the catch below.
				InputStream is = null;
				
				try
				{
					is =  ACoreServices.getContext().getAssets().open(CoreGlobalSettings.getLocalFileBasePath() + filename);
					
					byte[] buf = new byte[BUFFER_SIZE];
					int readBytes = -1;
					
					out = new ByteArrayOutputStream();
					
					if (filename.endsWith(".gz") || filename.endsWith(".gzip")) 
			        {
						zis = new GZIPInputStream(new BufferedInputStream(is));
						while ((readBytes = zis.read(buf)) != -1) 
			            {
							out.write(buf, 0, readBytes);
			            }
			        }
			        else
			        {
				        bis = new BufferedInputStream(is);
			            while ((readBytes = bis.read(buf)) != -1) 
			            {
			                out.write(buf, 0, readBytes);
			            } 
			        }
			        
					if (is != null)
						is.close();
					
					rr = new RequestResponse(out.toByteArray());
				}
				catch(Exception e1)
				{
					return new RequestResponse(1,"FileGrab assets connection exception: " + Log.getStackTraceString(e1));
				}
				finally
				{
				try
				{
					if (zis != null)
						zis.close();
					else if (bis != null)
						bis.close();
					if (is != null)
						is.close();
				} 
				catch (IOException ex) 
				{
					return new RequestResponse(1,"FileGrab assets connection finally exception: " + Log.getStackTraceString(ex));
				}
			}
		}
		}
		
		// Reached after a successful read; when neither field holds a stream, the result is
		// replaced with a code 1 host-unreachable response.
		if (zis == null && bis == null)
			rr = new RequestResponse(1,"Host unreachable: No internet connection or timed-out");
		
		return rr;
	}
	
	/**
	 * Sends urlParameters as the body of a multipart POST to localURL or dr.resource and returns
	 * the response bytes. It gives code 0 when the host check fails and code 1 when sending or
	 * reading throws. The streams here are locals, so the fields and cleanup play no part.
	 */
	public RequestResponse executePost(DataRequest dr, String localURL, ArrayList<byte[]> urlParameters) 
	{
		RequestResponse rr = null;
		HttpURLConnection connection = null;
		// local streams, separate from the ones used by FileGrab
		BufferedInputStream bis = null;
		GZIPInputStream zis = null;
		ByteArrayOutputStream out = null;

    	String filename;
		if (localURL != null)
			filename = localURL;
		else
			filename = dr.resource;
						
		if (!ACoreServices.isHostReachable(filename)) 
			return new RequestResponse(0, "Host unreachable: No internet connection or timed-out");
		
		try
		{
			URL url = new URL(filename.replace(" ", "%20"));

	        // Create connection
	        connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.setDoOutput(true);
	        connection.setUseCaches(false);
	        connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
	        connection.setRequestMethod("POST");

	        // API 
	        if (dr.apiRequest)
	        {
	        	// For API requests the first element is removed from the caller's list and decoded
	        	// with the platform charset as the token, so it is not written into the body.
	        	String apiToken = new String(urlParameters.remove(0));
	        	connection.setRequestProperty("Authorization", "Token token=" + apiToken);
	        }
	        
	        connection.setRequestProperty("Connection", "Keep-Alive");
	        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+CoreGlobalSettings.getBoundary());

	        // Send request
	        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
	        
	        // The remaining byte arrays are written in list order with nothing added between them,
	        // so each must already carry the boundary named in Content-Type.
	        for (int i = 0 ; i < urlParameters.size(); i++)
	        {
	        	 wr.write(urlParameters.get(i));
	        }
	        
	        wr.flush();
	        wr.close();
		}
		catch(Exception e1)
		{
			// A failure while connecting or writing disconnects and returns before any response is
			// read.
			if (connection != null)
				connection.disconnect();
			return new RequestResponse(1, "executePost send exception: " + Log.getStackTraceString(e1));
		}
		
		// The server's reply is awaited when the input stream is requested, and the cache-header
		// check runs only after that.
		InputStream is = null;
		try
		{
			is = connection.getInputStream();
			
			// detect skip cache header options
			checkForSkipCache(connection, dr);
			
			out = new ByteArrayOutputStream();
	        byte[] buf = new byte[BUFFER_SIZE];
	        int readBytes = -1;
	         
	        // Uses the same gzip rule as FileGrab: a Content-Encoding of gzip, or a .gz/.gzip
	        // name.
	        if (checkForGzip(connection) || filename.endsWith(".gz") || filename.endsWith(".gzip")) 
	        {
	        	zis = new GZIPInputStream(new BufferedInputStream(is));
	        	while ((readBytes = zis.read(buf)) != -1) 
	            {
	        		out.write(buf, 0, readBytes);
	            } 
	        }
	        else
	        {
		        bis = new BufferedInputStream(is);  
	            while ((readBytes = bis.read(buf)) != -1) 
	            {
	                out.write(buf, 0, readBytes);
	            } 
	        }
	        
	        if (is != null)
	        	is.close();
		}
		catch(Exception e1)
		{
			// A read failure is printed here, then code 1 is returned once the streams and the
			// connection are closed.
			e1.printStackTrace();
			try
			{
				if (zis != null)
					zis.close();
				else if (bis != null)
					bis.close();
				
				if (connection != null)
					connection.disconnect();
			}
			catch (IOException e2)
			{
				return new RequestResponse(1, "executePost get response close connection exception: " + Log.getStackTraceString(e2));
			}
			return new RequestResponse(1, "executePost get response exception: " + Log.getStackTraceString(e1));
		}
		finally
		{
			// This also runs after the catch above has closed everything and returned, so close
			// and disconnect are then called a second time.
			try 
			{
				if (zis != null)
					zis.close();
				else if (bis != null)
					bis.close();
				
				if (connection != null)
					connection.disconnect();
			} 
			catch (IOException e) 
			{
				return new RequestResponse(1,"executePost get response connection finally exception: " + Log.getStackTraceString(e));
			}
		}
	    
	    if (zis == null && bis == null)
	    	rr = new  RequestResponse(1, "Host unreachable: No internet connection or timed-out");
	    else
	    	rr = new RequestResponse(out.toByteArray());
	    	    
	    return rr;
	}
	
	/**
	 * Posts to the shortener URL with the space-escaped address appended and returns the response
	 * body as text. If the host check fails or the request throws, the escaped input comes back
	 * instead; for example "a b" gives "a%20b".
	 */
	public String GetData(String theURL)
	{
		String shortURL = theURL.replace(" ", "%20");
	
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(com.minevel.Main.GlobalSettings.shortenerUrl + shortURL);
		
		if (ACoreServices.isHostReachable(com.minevel.Main.GlobalSettings.shortenerUrl + shortURL))
		{
			try 
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				// The whole entity is buffered, then decoded with the platform default charset.
				entity.writeTo(baos);
				shortURL = baos.toString();					
			} 
			catch (ClientProtocolException e) 
			{
			} 
			catch (IOException e) 
			{
			}
		}
		
		// The client's connection manager is shut down on every path, whether or not the request
		// ran.
		httpclient.getConnectionManager().shutdown();
		return shortURL;
	}
	
	/**
	 * Closes and clears the FileGrab stream fields in order. If one close throws, the fields after
	 * it stay open and set, and only a log line records it.
	 */
	public void cleanup()
	{
		try
		{
			if (bis != null)
			{
				bis.close();
				bis = null;
			}
			
			if (zis != null)
			{
				zis.close();
				zis = null;
			}
			
			if  (out != null)
			{
				out.close();
				out = null;
			}
		}
		catch (Exception e)
		{
			DebugClass.Log("Cannot cleanup XMLGetter: " + e.toString());
		}
	}
	
	public void checkForSkipCache(HttpURLConnection conn, DataRequest dr)
	{
		String cc = conn.getHeaderField("Cache-Control");
		
		if (cc != null)
			if (cc.equals("no-store"))
				dr.cache = DataRequest.APSCachePolicy.kAPSCachePolicySkip;
		
		String pr = conn.getHeaderField("Pragma");
		
		if (pr != null)
			if (pr.equals("no-cache"))
				dr.cache = DataRequest.APSCachePolicy.kAPSCachePolicySkip;
	}
	
	public boolean checkForGzip(HttpURLConnection conn)
	{
		boolean isGzip = false;
		
		String gzipTypes[] = 
			{
				"application/gzip", 
				"application/x-gzip", 
				"application/x-gunzip", 
				"application/gzipped", 
				"application/gzip-compressed", 
				"application/x-compressed", 
				"application/x-compress", 
				"gzip/document",
				"application/octet-stream"
			};
		
		ArrayList<String> gTypes = new ArrayList<String>(Arrays.asList(gzipTypes));
		
		String ct = conn.getHeaderField("Content-Type");
		
		// the content type alone does not mark the response as gzip
		if (ct != null)
			if (gTypes.contains(ct))
			{
			}
		
		// Only a Content-Encoding of exactly "gzip" returns true; other casing, or a list such as
		// "gzip, br", gives false.
		String ce = conn.getHeaderField("Content-Encoding");
		
		if (ce != null)
			if (ce.equals("gzip"))
				isGzip = true;
		
		return isGzip;
	}
}
