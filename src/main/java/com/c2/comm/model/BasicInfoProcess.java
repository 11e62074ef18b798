/*
 * Reads a device's basic identity over the comm layer and stores it on the device object. get
 * first decides whether the attribute table must be fetched. If so, it sends an attribute-elements
 * request, stores the raw elements, clears updateAttributes and continues to getInfo. A failed
 * table read marks the feature as not loaded and hands that error response to the listener.
 * getInfo sends one attribute request built by setup, and on success parse writes firmware
 * versions, hardware info, table version, name and primitive type into the device. The two
 * overrides let the Feature machinery reuse the same setup and parse.
 */
package com.c2.comm.model;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.M.C2Attribute;
import com.c2.comm.M.FirmwareType;
import com.c2.comm.M.HardwareInfo;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.GetC2AttrsElementsFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.GetC2AttrsElementsFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.List;

/**
 * Name, firmware versions, hardware info, attribute table version and primitive type of a device. It is written
 * into the device itself, so a TDevice holds no BasicInfoProcess object.
 */
public class BasicInfoProcess extends Feature
{
  // Supported by every device: it is what reads the attribute table.
  @Override
  protected List<C2Attribute> attributes()
  {
    return new List<>();
  }

  @Override
  protected void setup(GetC2AttrFsciRequest request, TDevice device)
  {
    setup(request);
  }

  @Override
  protected boolean parse(GetC2AttrFsciResponse response, TDevice device)
  {
    // parse has no return value, so this override reports true even when the response carried none
    // of the requested attributes.
    parse(device, response);
    return true;
  }

  /**
   * Reads the attribute table first when the device has none or asks for it again, then the
   * basic info.
   */
  static void get(final Context context, final TDevice device, final ResponseListener listener)
  {
    // Any one of three conditions forces a table read: the request flag, a null table or an empty
    // one. Otherwise the table read earlier is reused.
    if (device.updateAttributes || device.attributes == null || device.attributes.isEmpty())
    {
      GetC2AttrsElementsFsciRequest request = new GetC2AttrsElementsFsciRequest(device, response -> {
        GetC2AttrsElementsFsciResponse answer = new GetC2AttrsElementsFsciResponse(response);
        if (answer.response_code == Response.ResponseCode.NO_ERROR)
        {
          // The table is stored and its flag cleared before the info request is sent, so the info
          // step always runs with a table in place.
          device.attributes = answer.getRawElements();
          device.updateAttributes = false;
          getInfo(context, device, listener);
        }
        else
        {
          // On failure the info request is never sent, and the listener receives the elements
          // response rather than an attribute response.
          device.loaded(BasicInfoProcess.class, false);
          listener.handleResponse(answer);
        }
      });
      Comm.sendRequest(context, request);
    }
    else
    {
      getInfo(context, device, listener);
    }
  }

  private static void getInfo(final Context context, final TDevice device, final ResponseListener listener)
  {
    GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, response -> {
      GetC2AttrFsciResponse answer = new GetC2AttrFsciResponse(response);
      if (answer.response_code == Response.ResponseCode.NO_ERROR)
      {
        parse(device, answer);
        // updateBasicInfo is cleared only on success, so a failed read leaves it set.
        device.updateBasicInfo = false;
      }
      // loaded is reported on both paths, with success meaning the response code was NO_ERROR.
      device.loaded(BasicInfoProcess.class, answer.response_code == Response.ResponseCode.NO_ERROR);
      listener.handleResponse(answer);
    });
    // setup must run before sendRequest so the request carries its attribute list.
    setup(request);
    Comm.sendRequest(context, request);
  }

  static void setup(GetC2AttrFsciRequest request)
  {
    request.addAttribute(M.C2Attribute.AttributeTableVersion);
    // Only the two indexed attributes are given the (byte) 0 and (byte) -1 arguments. The other
    // three are requested without indices.
    request.addAttribute(M.C2Attribute.FirmwareVersion, (byte) 0, (byte) -1);
    request.addAttribute(M.C2Attribute.HardwareInfo, (byte) 0, (byte) -1);
    request.addAttribute(M.C2Attribute.Name);
    request.addAttribute(M.C2Attribute.PrimitiveType);
  }

  // Indexed values are read from index 0, so a value's position is its index.
  static void parse(CommDevice commDevice, GetC2AttrFsciResponse response)
  {
    for (C2Attribute attribute : new C2Attribute[]{C2Attribute.FirmwareVersion, C2Attribute.HardwareInfo, C2Attribute.AttributeTableVersion, C2Attribute.Name, C2Attribute.PrimitiveType})
    {
      // A null or empty value list is skipped, which leaves the device's earlier value for that
      // attribute untouched.
      java.util.List<byte[]> values = response.getAttributeValue(attribute);
      if (values == null || values.isEmpty())
        continue;

      // The branches are exclusive, so a PrimitiveType value is stored only for a TDevice and is
      // ignored for any other CommDevice.
      if (attribute == C2Attribute.FirmwareVersion)
      {
        for (int j = 0; j < values.size(); j++)
        {
          // Each position is mapped to a FirmwareType, and positions with no matching type are
          // dropped. For example, three values where index 2 maps to null store two entries.
          FirmwareType type = FirmwareType.getFirmwareType((byte)j);

          if (type != null)
            commDevice.firmwareVersion.put(type, values.get(j));
        }
      }
      else if (attribute == C2Attribute.HardwareInfo)
      {
        for (int j = 0; j < values.size(); j++)
        {
          HardwareInfo info = HardwareInfo.getHardwareInfo((byte)j);

          if (info != null)
            commDevice.hardwareInfo.put(info, values.get(j));
        }
      }
      else if (attribute == C2Attribute.AttributeTableVersion)
      {
        // Only the first byte of the first value is kept.
        commDevice.attributeTableVersion = values.get(0)[0];
      }
      else if (attribute == C2Attribute.PrimitiveType && commDevice instanceof TDevice)
      {
        ((TDevice) commDevice).primitive = M.PrimitiveType.getPrimitiveType(values.get(0)[0]);
      }
      else if (attribute == C2Attribute.Name)
      {
        StringBuilder builder = new StringBuilder();

        // Name is null-terminated
        int length = 0;
        // Counts bytes up to the first zero. For example, bytes 'A','B',0,'C' give length 2 and
        // the name "AB". An array with no zero is used whole.
        for (int x = 0; x < values.get(0).length; x++)
        {
          if (values.get(0)[x] != 0)
          {
            length++;
          }
          else
            break;
        }
        builder.append(new String(values.get(0), 0, length, StandardCharsets.UTF_8));

        commDevice.name = builder.toString();
      }
    }
  }
}
