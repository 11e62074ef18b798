/*
 * Holds the levels of a set of visuals as one flat byte list: a count byte, then for each visual
 * its id byte and a two-byte little-endian level. There is no separate index, so each lookup
 * re-parses the list through unorderedVisuals, and writes patch the bytes in place. getData
 * returns that same list, so a point built over it sees every change.
 */
package com.c2.comm.model.schedule;

import com.c2.comm.M;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

public class LightPrimitive extends Primitive implements Iterable<M.VisualID>
{
    /**
     * Layout is 1 + 3 × count bytes; for example, two visuals take 7 bytes.
     */
    private List<Byte> mData = new List<>();

    public LightPrimitive(List<Byte> data)
    {
        // The given list is kept rather than copied, so later edits write through to its owner,
        // such as a point's primitiveData.
        mData = data;

        // Create at least one item if it doesn't exist
        if(mData.size() == 0)
        {
            // add() rewrites index 0 as the count, so the list must hold that byte before anything
            // is appended.
            mData.add((byte)0x00);
        }
    }

    public LightPrimitive(Hashtable<M.VisualID, Short> values)
    {
        // The count is stored in a single byte, and Hashtable key order decides entry order; a
        // single visual at level 300 (0x012C) gives count 1, the id, then 0x2C, 0x01.
        mData.add((byte)values.size());

        for(M.VisualID visualID : values.keySet())
        {
            mData.add(visualID.getValue());

            ByteBuffer byteBuffer = ByteBuffer.allocate(2);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putShort(values.get(visualID));

            mData.add(byteBuffer.get(0));
            mData.add(byteBuffer.get(1));
        }
    }

    public List<M.VisualID> visuals()
    {
        List<M.VisualID> visuals = unorderedVisuals();
        // Sorting only affects iteration, while index-based get and set still follow the unsorted
        // byte order.
        Collections.sort(visuals);
        return visuals;
    }

    public int count()
    {
        // This is 0 whenever the byte length disagrees with the count byte.
        return unorderedVisuals().size();
    }

    private List<M.VisualID> unorderedVisuals()
    {
        // Any other length is treated as malformed and yields an empty list; for example, count 2
        // with only 6 bytes.
        if(mData.size() > 0 && 1 + mData.get(0) * 3 == mData.size())
        {
            List<M.VisualID> visuals = new List<>();

            int index = 1;
            for(int counter = 0; counter < mData.get(0); counter++)
            {
                M.VisualID id = M.VisualID.getVisualID(mData.get(index));
                if(id != null)
                {
                    visuals.add(id);
                }
                else
                {
                    // Unrecognised ids still take a slot, so list positions stay aligned with
                    // entry positions in the bytes.
                    visuals.add(M.VisualID.Unknown);
                }
                index += 3;
            }

            return visuals;
        }

        return new List<>();
    }

    public void add(M.VisualID visualID, short value)
    {
        // An existing visual only has its level rewritten, so it never appears twice.
        if(visuals().contains(visualID))
        {
            // Update
            set(visualID, value);
        }

        else
        {
            // The count byte has to grow together with the three appended bytes, or
            // unorderedVisuals would reject the list.
            mData.set(0, (byte)(mData.get(0) + 1));

            mData.add(visualID.getValue());

            ByteBuffer byteBuffer = ByteBuffer.allocate(2);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putShort(value);

            mData.add(byteBuffer.get(0));
            mData.add(byteBuffer.get(1));
        }
    }

    public short get(M.VisualID visualID)
    {
        // A visual that is not present reads as level 0.
        short level = 0;

        int index = indexOf(visualID);
        if(index != -1)
        {
            level = get(index);
        }

        return level;
    }

    public void set(M.VisualID visualID, short level)
    {
        int index = indexOf(visualID);
        // Setting a visual that is not present changes nothing.
        if(index != -1)
        {
            set(index, level);
        }
    }

    public short get(int index)
    {
        // Each entry is an id byte followed by the two level bytes, after the leading count byte
        return ByteUtilities.getShort(new byte[]{ mData.get(1 + index * 3 + 1), mData.get(1 + index * 3 + 2) });
    }

    public void set(int index, short level)
    {
        ByteBuffer levelBuffer = ByteBuffer.allocate(2);
        levelBuffer.order(ByteOrder.LITTLE_ENDIAN);
        levelBuffer.putShort(level);

        // Each entry is an id byte followed by the two level bytes, after the leading count byte
        mData.set(1 + index * 3 + 1, levelBuffer.get(0));
        mData.set(1 + index * 3 + 2, levelBuffer.get(1));
    }

    private int indexOf(M.VisualID visualID)
    {
        // The position in unsorted order equals the entry number in the bytes, which get(int) and
        // set(int) expect.
        return unorderedVisuals().indexOf(visualID);
    }

    @Override
    public Iterator<M.VisualID> iterator()
    {
        return visuals().iterator();
    }

    @Override
    public List<Byte> getData()
    {
        return mData;
    }

    @Override
    public M.PrimitiveType primitiveType()
    {
        return M.PrimitiveType.VisualV1;
    }

    /**
     * A copy with its own byte list.
     */
    public LightPrimitive copy()
    {
        return new LightPrimitive(new List<>(mData));
    }

    /**
     * Takes over the level of every visual the other primitive holds, adding the visuals this one
     * lacks.
     */
    public void overlay(LightPrimitive other)
    {
        for(M.VisualID visualID : other.visuals())
        {
            // Each visual either updates its existing entry here or is appended with its level.
            add(visualID, other.get(visualID));
        }
    }
}
