/*
 * Parses a firmware image's header from three raw little-endian byte arrays: a 16-bit id, a 24-bit
 * build version split into major.minor.build, a stack revision, a 24-bit hardware id, an end
 * manufacturer id and a file size, logging each value. All parsing happens once in the byte-array
 * constructor; the setters afterwards only change single fields and never re-parse or keep related
 * fields in step. isNewerThan compares images with matching hardware ids by packed version, and
 * toString gives the dotted version.
 */
package com.mivivio.prime.pump.settings.firmwareUpdate;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FirmwareImage {
    
    private static final String TAG = "FW";

    /**
     * Field widths in bytes; the version data parsed below follows this layout, 3 build plus 1
     * stack plus 3 hardware plus 1 end manufacturer making 8 bytes.
     */
    public final static int IMAGE_ID_LEN               = 2;
    public final static int IMAGE_BUILD_VERSION_LEN    = 3;
    public final static int IMAGE_STACK_VERSION_LEN    = 1;
    public final static int IMAGE_HARDWARE_ID_LEN      = 3;
    public final static int IMAGE_END_MANUFACTURER_LEN = 1;

    private int            imageId;
    private int            buildRev;
    /**
     * Each part comes from one byte of the build version, so each lies in 0..255.
     */
    private int            buildRevMajor;
    private int            buildRevMinor;
    private int            buildRevBuildNo;
    private int            stackRev;
    private int            hardwareId;
    private int            endManufacturerId;
    /**
     * Read as a signed 32-bit value from the file size bytes.
     */
    private int            fileSizeInt;

    /**
     * The raw arrays are stored as passed, not copied, so later changes to them show through the
     * getters but never alter the parsed fields.
     */
    private byte[] fileSizeData;
    private byte[] imageIdData;
    private byte[] imageVersionData;

/*------------------------------- Start - Constructors ------------------------------*/

    public FirmwareImage() {
        // Numeric fields start at 0, while the raw byte arrays stay null.
        setImageId( 0 );
        setBuildRev( 0 );
        setStackRev( 0 );
        setHardwareId( 0 );
        setEndManufacturerId( 0 );
    }

    public FirmwareImage( byte[] imageIdData, byte[] imageVersionData, byte[] fileSizeData ) {
        setImageIdData( imageIdData );
        setImageVersionData( imageVersionData );
        setFileSizeData( fileSizeData );

        Log.i( TAG, "Firmware Image Parser: " );

        // Needs at least 2 bytes; the mask makes the id unsigned, so bytes 0x34 0x12 give 0x1234.
        if( getImageIdData() != null && getImageIdData().length > 0 ) {
            ByteBuffer buffer = ByteBuffer.allocate( getImageIdData().length );
            buffer.order( ByteOrder.LITTLE_ENDIAN );
            buffer.put( getImageIdData() );
            setImageId( buffer.getShort( 0 ) & 0xFFFF );
            Log.i( TAG, String.format( Locale.getDefault(), "- Image Id: 0x%04X", getImageId() ) );
        }

        if( getImageVersionData() != null && getImageVersionData().length > 0 ) {
            // Three version bytes plus a zero top byte let getInt read an unsigned 24-bit value.
            ByteBuffer buffer = ByteBuffer.allocate( 4 );
            buffer.order( ByteOrder.LITTLE_ENDIAN );
            // Reads up to index 7 further on, so the version data must hold at least 8 bytes.
            buffer.put( getImageVersionData(), 0, 3 );
            buffer.put( ( byte ) 0 );
            setBuildRev( buffer.getInt( 0 ) );
            // Bytes 0x03 0x02 0x01 give buildRev 0x010203, so major is 1, minor 2 and build number
            // 3, printed as 1.2.3.
            setBuildRevMajor( ( getBuildRev() & 0xFF0000 ) >> 16 );
            setBuildRevMinor( ( getBuildRev() & 0x00FF00 ) >> 8 );
            setBuildRevBuildNo( getBuildRev() & 0x0000FF );
            String buildRevString = String.format( Locale.getDefault(), "%d.%d.%d", getBuildRevMajor(), getBuildRevMinor(), getBuildRevBuildNo() );
            Log.i( TAG, String.format( Locale.getDefault(), "- Image Version [build]: 0x%06X (%s)", getBuildRev(), buildRevString ) );

            // Masking with 0xff turns the signed byte into 0..255.
            setStackRev( getImageVersionData()[ 3 ] & 0xff );
            Log.i( TAG, String.format( Locale.getDefault(), "- Image Version [stack]: 0x%02X", getStackRev() ) );

            // Same zero padding as the build version, applied to bytes 4 to 6.
            ByteBuffer buffer1 = ByteBuffer.allocate( 4 );
            buffer1.order( ByteOrder.LITTLE_ENDIAN );
            buffer1.put( getImageVersionData(), 4, 3 );
            buffer1.put( ( byte ) 0 );
            setHardwareId( buffer1.getInt( 0 ) );
            Log.i( TAG, String.format( Locale.getDefault(), "- Image Version [hardware id]: 0x%06X", getHardwareId() ) );

            setEndManufacturerId( getImageVersionData()[ 7 ] & 0xff );
            Log.i( TAG, String.format( Locale.getDefault(), "- Image Version [end manufacturer id]: 0x%02X", getEndManufacturerId() ) );
        }

        if( getFileSizeData() != null && getFileSizeData().length > 0 ) {
            // Needs at least 4 bytes; bytes 0x00 0x10 0x00 0x00 give 4096, and a set top bit gives
            // a negative size.
            ByteBuffer buffer = ByteBuffer.allocate( fileSizeData.length );
            buffer.order( ByteOrder.LITTLE_ENDIAN );
            buffer.put( getFileSizeData() );
            this.setFileSizeInt( buffer.getInt( 0 ) );
            Log.i( TAG, String.format( Locale.getDefault(), "- File size: %d", getFileSizeInt() ) );
        }
    }

/*------------------------------- Start - Helper Functions ------------------------------*/


    public boolean isNewerThan( FirmwareImage img ) {

        // Weighted sum of the three parts. For example, 1.2.3 gives 1*65536 + 2*256 + 3 = 66051.
        int thisVersion = ( short ) getBuildRevMajor() * 65536 + ( short ) getBuildRevMinor() * 256 + ( short ) getBuildRevBuildNo();
        int thatVersion = ( short ) img.getBuildRevMajor() * 65536 + ( short ) img.getBuildRevMinor() * 256 + ( short ) img.getBuildRevBuildNo();

        // With equal hardware ids, 1.2.4 against 1.2.3 is true and 1.2.3 against 1.2.3 is false;
        // differing hardware ids always give false.
        return getHardwareId() == img.getHardwareId()
                && thisVersion > thatVersion;
    }

    @Override
    public String toString() {
        // Same dotted form as the build version logged by the constructor.
        return String.format( Locale.getDefault(), "%d.%d.%d", getBuildRevMajor(), getBuildRevMinor(), getBuildRevBuildNo() );
    }

/*------------------------------- Start - Getter/Setters ------------------------------*/

    public int getImageId() {
        return imageId;
    }

    public void setImageId( int imageId ) {
        this.imageId = imageId;
    }

    public int getBuildRev() {
        return buildRev;
    }

    /**
     * Stores the packed value only; the major, minor and build number fields keep whatever they
     * held.
     */
    public void setBuildRev( int buildRev ) {
        this.buildRev = buildRev;
    }

    public int getBuildRevMajor() {
        return buildRevMajor;
    }

    public void setBuildRevMajor( int buildRevMajor ) {
        this.buildRevMajor = buildRevMajor;
    }

    public int getBuildRevMinor() {
        return buildRevMinor;
    }

    public void setBuildRevMinor( int buildRevMinor ) {
        this.buildRevMinor = buildRevMinor;
    }

    public int getBuildRevBuildNo() {
        return buildRevBuildNo;
    }

    public void setBuildRevBuildNo( int buildRevBuildNo ) {
        this.buildRevBuildNo = buildRevBuildNo;
    }

    public int getStackRev() {
        return stackRev;
    }

    public void setStackRev( int stackRev ) {
        this.stackRev = stackRev;
    }

    public int getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId( int hardwareId ) {
        this.hardwareId = hardwareId;
    }

    public int getEndManufacturerId() {
        return endManufacturerId;
    }

    public void setEndManufacturerId( int endManufacturerId ) {
        this.endManufacturerId = endManufacturerId;
    }

    public int getFileSizeInt() {
        return fileSizeInt;
    }

    public void setFileSizeInt( int fileSizeInt ) {
        this.fileSizeInt = fileSizeInt;
    }

    public byte[] getImageIdData() {
        return imageIdData;
    }

    public char[] getImageIdDataAsChar() {
        // Each signed byte is widened to char, so a byte such as 0x80 becomes char 0xFF80 rather
        // than 0x0080.
        char[] thisIntData = new char[ imageIdData.length ];
        for( int i = 0; i < imageIdData.length; i++ ) {
            thisIntData[ i ] = ( char ) imageIdData[ i ];
        }
        return thisIntData;
    }

    public List< Byte > getImageIdDataAsList() {
        // Builds a new boxed list on each call, so changes to the list do not reach the array.
        List< Byte > thisBytes = new ArrayList<>();
        for( int i = 0; i < imageIdData.length; i++ ) {
            thisBytes.add( imageIdData[ i ] );
        }
        return thisBytes;
    }

    public void setImageIdData( byte[] imageIdData ) {
        this.imageIdData = imageIdData;
    }

    public byte[] getImageVersionData() {
        return imageVersionData;
    }

    public List< Byte > getImageVersionDataAsList() {
        List< Byte > thisBytes = new ArrayList<>();
        for( int i = 0; i < imageVersionData.length; i++ ) {
            thisBytes.add( imageVersionData[ i ] );
        }
        return thisBytes;
    }

    public void setImageVersionData( byte[] imageVersionData ) {
        this.imageVersionData = imageVersionData;
    }

    public byte[] getFileSizeData() {
        return fileSizeData;
    }

    public List< Byte > getFileSizeDataAsList() {
        List< Byte > thisBytes = new ArrayList<>();
        for( int i = 0; i < fileSizeData.length; i++ ) {
            thisBytes.add( fileSizeData[ i ] );
        }
        return thisBytes;
    }

    public void setFileSizeData( byte[] fileSizeData ) {
        this.fileSizeData = fileSizeData;
    }
}
