/*
 * Reads a ramp XML document into a RampModel and returns it only when its version is 1 or 2 and
 * its stored checksum equals one recomputed from the raw colors element. The public entry points
 * take a file, a named stream or named bytes, and each one reaches parse(byte[]). They then set
 * the ramp name and date, and also the URI when reading a file. Any failure along the way is
 * printed or swallowed and comes back as null.
 */
package com.mivivio.prime.primeControl.model;

import android.net.Uri;
import android.util.Xml;

import com.mivivio.comm.Prime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class RampParser {
	
	private static final int SUPPORTED_RAMP_VERSION = 2;
	/**
	 * require treats a null namespace as matching any namespace.
	 */
	private static final String ns = null;
	
	public static RampModel parse(File file){
		try{
			FileInputStream in = new FileInputStream(file);
			RampModel ret;
			try{
				ret = parse(in);
			}finally{
				in.close();
			}
			if(ret!=null){
				// Drops the last four characters of the file name, so "reef.xml" becomes "reef". A
				// name shorter than four characters throws here and the method returns null.
				ret.setRampName(file.getName().substring(0, file.getName().length()-4));
				ret.setLastModified(new Date(file.lastModified()));
				ret.setURI(Uri.fromFile(file));
			}
			return ret;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public static RampModel parse(String name, InputStream inputStream){
		try{
			RampModel ret = parse(inputStream);
			if(ret!=null){
				ret.setRampName(name);
				ret.setLastModified(new Date());
				return ret;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public static RampModel parse(String name, byte[] data){
		try{
			RampModel ret = parse(data);
			if(ret!=null){
				ret.setRampName(name);
				ret.setLastModified(new Date());
				return ret;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the whole stream into memory so the same bytes can be read twice: once for parsing and
	 * once for the checksum.
	 */
	private static RampModel parse(InputStream inputStream){
		try{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
			int nRead;
			byte[] data = new byte[1024];
			while ((nRead = inputStream.read(data)) > -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			return parse(buffer.toByteArray());
		}catch(Exception e){
			return null;
		}
	}
	
	private static RampModel parse(byte[] bytes){
		try{
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			// The parser consumes the first stream, and this second one stays unread for
			// getChecksum.
			ByteArrayInputStream in2 = new ByteArrayInputStream(bytes);
			RampModel rampModel = new RampModel();
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			
			// The parser steps a fixed number of tags to reach version, checksum and colors, so
			// any other nesting fails a require call, which lands in the catch and returns null.
			parser.nextTag();
			parser.nextTag();
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, ns, "version");
			int rampVersion = 0;
			// An empty version element leaves 0, which the version check below rejects.
			if(parser.next()==XmlPullParser.TEXT){
				rampVersion = Integer.parseInt(parser.getText());
			}
			parser.getText();
			parser.nextTag();
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, ns, "checksum");
			int rampChecksum = 0;
			if(parser.next()==XmlPullParser.TEXT){
				rampChecksum = Integer.parseInt(parser.getText());
			}
			parser.nextTag();
			parser.nextTag();
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, ns, "colors");
			parser.nextTag();
			
			String cColor;
			int cTime = 0;
			int cIntensity = 0;
			
			// The loop stops at the next tag named colors, which is the closing one. Each color
			// start tag appends a new ColorModel, time and intensity text update the current
			// values, and each point end tag adds a point to the most recently appended color.
			while(!parser.getName().equals("colors")){
				cColor = parser.getName();
				if(parser.getEventType()==XmlPullParser.START_TAG){
					if(cColor.equals("time")){
						if(parser.next()==XmlPullParser.TEXT){
							cTime = Integer.parseInt(parser.getText());
						}
					}else if(cColor.equals("intensity")){
						if(parser.next()==XmlPullParser.TEXT){
							cIntensity = Integer.parseInt(parser.getText());
						}
					}else if(Prime.Color.init(cColor)!=null){
						Prime.Color m = Prime.Color.init(cColor);
						ColorModel cm = new ColorModel();
						cm.setColorName(m);
						rampModel.getColors().add(cm);
					}
				}else if(parser.getEventType() == XmlPullParser.END_TAG){
					if(cColor.equals("point")){
						List<ColorModel> colorModels = rampModel.getColors();
						// A point that comes before any color tag makes get(-1) throw, and the
						// parse returns null.
						ColorModel colorModel = colorModels.get(colorModels.size()-1);
						// A color's first point is kept whatever its time. Later points are kept
						// only at times that are multiples of 10 up to 1430, so 1435 or 1440 is
						// dropped. A point that lacks a time or intensity tag reuses the previous
						// point's value.
						if(colorModel.getPoints().size()==0 || (cTime%10==0 && cTime<=1430)){
							int multiplier = 1;
							if(rampVersion==1){
								multiplier = 10;	// version 1 ramps store intensities on a smaller scale
							}
							colorModel.addPoint(cTime, multiplier * cIntensity);
						}
					}
				}
				parser.nextTag();
			}
			if(rampVersion <= 2 && rampVersion > 0){
				if(rampChecksum == getChecksum(in2)){
					return rampModel;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	private static int getChecksum(InputStream inputStream) throws Exception
	{ // checksum over the <colors> element of the raw xml
		// reset moves a ByteArrayInputStream back to its mark, which is the start here.
		inputStream.reset();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		int nRead;
		byte[] inData = new byte[1024];
		while ((nRead = inputStream.read(inData)) != -1) {
			buffer.write(inData, 0, nRead);
		}
		
		byte[] data = buffer.toByteArray();
		String xml = new String(data, "UTF-8");
		// The text from the first "<colors>" through the first "</colors>" is checksummed exactly
		// as written, including whitespace. If the literal "<colors>" is absent, indexOf returns
		// -1, substring throws, and parse returns null.
		int firstIndex = xml.indexOf("<colors>");
		int lastIndex = xml.indexOf("</colors>") + "</colors>".length();
		xml = xml.substring(firstIndex, lastIndex);
		return RampModel.checksum(xml);
	}
}
