package com.mivivio.prime.pump.deviceSetup.progress;

import com.c2.comm.M;
import com.c2.comm.M.C2Attribute;
import com.c2.comm.M.FirmwareType;
import com.c2.comm.M.HardwareInfo;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.GetC2AttrFsciRequest;

import java.util.ArrayList;

import org.javatuples.Triplet;

public class BasicInfoProcess
{
  static void setup(GetC2AttrFsciRequest request)
  {
    request.addAttribute(M.C2Attribute.AttributeTableVersion);
    request.addAttribute(M.C2Attribute.FirmwareVersion, (byte) 0, (byte) -1);
    request.addAttribute(M.C2Attribute.HardwareInfo, (byte) 0, (byte) -1);
    request.addAttribute(M.C2Attribute.Name);
  }

  static void parse(CommDevice commDevice, ArrayList<Triplet<C2Attribute, Integer, ArrayList<byte[]>>> results)
  {
    for (Triplet<C2Attribute, Integer, ArrayList<byte[]>> v : results)
    {
      if (v.getValue0() == C2Attribute.FirmwareVersion)
      {
        for (int j = v.getValue1(); j < v.getValue1() + v.getValue2().size(); j++)
        {
          FirmwareType type = FirmwareType.getFirmwareType((byte)j);

          if (type != null)
            commDevice.getFirmwareVersion().put(type, v.getValue2().get(j));
        }
      }
      else if (v.getValue0() == C2Attribute.HardwareInfo)
      {
        for (int j = v.getValue1(); j < v.getValue1() + v.getValue2().size(); j++)
        {
          HardwareInfo info = HardwareInfo.getHardwareInfo((byte)j);

          if (info != null)
            commDevice.getHardwareInfo().put(info, v.getValue2().get(j));
        }
      }
      else if (v.getValue0() == C2Attribute.AttributeTableVersion)
      {
        commDevice.setAttributeTableVersion(v.getValue2().get(0)[0]);
      }
      else if (v.getValue0() == C2Attribute.Name)
      {
        StringBuilder builder = new StringBuilder();

        // Name is null-terminated
        for (int x = 0; x < v.getValue2().get(0).length; x++)
        {
          if (v.getValue2().get(0)[x] != 0)
          {
            byte[] t = new byte[1];
            t[0] = v.getValue2().get(0)[x];
            builder.append(new String(t));
          }
          else
            break;
        }

        commDevice.setName(builder.toString());
      }
    }
  }
}
