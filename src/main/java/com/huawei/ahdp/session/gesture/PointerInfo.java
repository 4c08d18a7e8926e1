/*
 * A mutable record of one pointer's id, flag, pressure, type and integer position, reachable both
 * through public fields and through matching getters and setters that read and write the same
 * fields.
 */
package com.huawei.ahdp.session.gesture;

public class PointerInfo {
  public int pointID;
  public int pointFlag;
  public int pressure;
  public int pointerType;
  public int x;
  public int y;
  /**
   * Values are stored exactly as given, with no range checks.
   */
  public PointerInfo(int _pointID,int _pointFlag,int _pressure,int _pointerType,int _x,int _y){
    pointID = _pointID;
    pointFlag = _pointFlag;
    pressure = _pressure;
    pointerType=_pointerType;
    x=_x;
    y=_y;
  }
  public int getPointFlag() {
    return pointFlag;
  }

  public int getPointID() {
    return pointID;
  }

  public int getPointerType() {
    return pointerType;
  }

  public int getPressure() {
    return pressure;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public void setPointFlag(int pointFlag) {
    this.pointFlag = pointFlag;
  }

  public void setPointID(int pointID) {
    this.pointID = pointID;
  }

  public void setPointerType(int pointerType) {
    this.pointerType = pointerType;
  }

  public void setPressure(int pressure) {
    this.pressure = pressure;
  }

  public void setX(int x) {
    this.x = x;
  }

  public void setY(int y) {
    this.y = y;
  }
}
