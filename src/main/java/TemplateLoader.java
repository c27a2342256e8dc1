/*
 * Reads a text resource from the classpath and replaces each key of a token table with its value.
 * readResource copies the resource into memory, and readText turns the bytes into text: content
 * starting with <?xml is read directly, while other content first goes through
 * DecodingInputStream, falling back to a direct read if that throws. loadTemplate returns null
 * when the resource is missing or cannot be read, and logs a read failure.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public class TemplateLoader {
	
	/**
	 * Keys are replaced in the table's enumeration order, each over the previous result, so a
	 * value containing another key may or may not be replaced.
	 */
	public String loadTemplate(String url, Hashtable tokens) {
		String template = null;
		  
		try {
	        template = this.readResource(url);
		} catch(IOException e) {
			Log.log("error", "com.service2media.m2active.SceneTemplate", 24, "Failed to load template from res: ", url);
		}
		
		if(template != null) {
		  Enumeration keys = tokens.keys();
		  while(keys.hasMoreElements()) {
		     String key = (String)keys.nextElement();
		     template = replaceAll(template, key, (String)tokens.get(key));
		  }
		}
		 
		return template;
	}
	
	public String readResource(String resourcePath) throws IOException {
	      InputStream res = this.getClass().getResourceAsStream(resourcePath);
	      
	      ByteArrayOutputStream out = new ByteArrayOutputStream();
	      try {
	         // Bytes are copied one at a time while available() reports more; a missing resource
	         // gives null instead of an exception.
	         while(res != null && res.available() > 0 ) {
	            out.write(res.read());
	         }
	      } finally {
	         if(null != res)
	            res.close();
	      }
	      
	      if(null != res) {
	         ByteArrayInputStream buffer = new ByteArrayInputStream(out.toByteArray());
	         return readText(buffer); 
	      }
	      
	      return null;
	   }
	
	
	   public static String readText(ByteArrayInputStream stream) throws IOException {
	     int length = 0;
	     char[] line = new char[256];
	     // read stream
	     StringBuffer text = null;
	     int i = 0;
	     boolean isXml = false;
	     
	     // sniff the content type 
	     InputStreamReader snr = new InputStreamReader(stream);
	     text = new StringBuffer();
	     i = 0;
	     
	     // Reads until five chars or end of stream; shorter content is never treated as XML.
	     while(i < 5 && (length = snr.read(line, i, 5 - i)) > -1) {
	          i += length;
	     }
	     
	     if(i == 5) {
	        text.append(line, 0, 5);
	         
	        if(text.toString().equals("<?xml")) {//$NON-NLS-1$
	           isXml = true;
	        }
	     }
	      
	     // The sniffing reader may have consumed more than five bytes, so the stream is rewound to
	     // its start before the full read.
	     stream.reset();
	     
	     if(!isXml) {
		     try {
		         DecodingInputStream in = 
		               new DecodingInputStream(stream);
		         
		         InputStreamReader reader = new InputStreamReader(in);   
		         text = new StringBuffer();
		        
		         while((length = reader.read(line, 0, line.length)) > -1) {
		            text.append(line, 0, length);
		         }
		     }
		     catch(IOException e) {
		        text = null;
		     }
	     }
	     
	     // Direct read for XML, or when decoding threw.
	     if(text == null || isXml) {
	        stream.reset();
	        InputStreamReader reader = new InputStreamReader(stream);   
	           text = new StringBuffer();
	        
	        while((length = reader.read(line, 0, line.length)) > -1) {
	            text.append(line, 0, length);
	        }
	     }         
	      
	     return text.toString();
	   }
	
	
	/**
	 * Replaces non-overlapping matches from left to right: replaceAll(aXbX, X, 1) gives a1b1.
	 */
	public static String replaceAll(String sentence, String search, String replace) {
      StringBuffer tmp = new StringBuffer();
      int i = 0;
      int offset = 0;
      int len = search.length();


      while((i = sentence.indexOf(search, offset)) != -1) {
         tmp.append(sentence.substring(offset, i)).append(replace);
         offset = i + len;
      }

      tmp.append(sentence.substring(offset, sentence.length()));
      
      return tmp.toString();
    } 

}
