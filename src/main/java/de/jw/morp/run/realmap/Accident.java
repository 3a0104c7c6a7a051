/*
 * Holds one accident record: string fields plus lat and lon as doubles, with getters and setters
 * for most of them. getFields returns the names of the string fields, spelled and ordered exactly
 * as they are declared. lat and lon are not in that list and are set on their own.
 */
package de.jw.morp.run.realmap;

public class Accident {
  
  
  /**
   * Every record value apart from the coordinates is kept as an unparsed String. This class does
   * no conversion or validation, so null or empty values pass through unchanged. The fields are
   * package-private, so code in the same package can read or write them without the accessors.
   */
  String ID;
  String ULAND;
  String UREGBEZ;
  String UKREIS;
  String UGEMEINDE;
  String UJAHR;
  String UMONAT;
  String USTUNDE;
  String UWOCHENTAG;
  String UKATEGORIE;
  String UART;
  String UTYP1;
  String ULICHTVERH;
  String IstRad;
  String IstPKW;
  String IstFuss;
  String IstKrad;
  String IstGkfz;
  String IstSonstige;
  String STRZUSTAND;
  /**
   * LINREFX and LINREFY are held as raw strings next to lat and lon. Nothing in this class
   * converts between the two pairs, so setting one pair leaves the other unchanged.
   */
  String LINREFX;
  String LINREFY;
  /**
   * Until setLat and setLon are called, the coordinates keep the Java default of 0.0. They are not
   * listed by getFields, so any code that fills fields by those names must set them separately.
   */
  double lat;
  double lon;
  
  public double getLon() {
    return lon;
  }
  public void setLon(double lon) {
    this.lon = lon;
  }
  public double getLat() {
    return lat;
  }
  public void setLat(double lat) {
    this.lat = lat;
  }
  public String getID() {
    return ID;
  }
  /**
   * The lower-case parameter name iD avoids clashing with the field name, which makes the plain
   * assignment below unambiguous.
   */
  public void setID(String iD) {
    ID = iD;
  }
  
  /**
   * A new array is built on each call, so callers may change it freely. It holds 22 names, from
   * "ID" to "LINREFY", in the same order as the String fields above. Renaming or reordering a
   * field means updating this list to keep the two in line.
   */
  public static String[] getFields(){
    return new String []  {
        "ID",
        "ULAND",
        "UREGBEZ",
        "UKREIS",
        "UGEMEINDE",
        "UJAHR",
        "UMONAT",
        "USTUNDE",
        "UWOCHENTAG",
        "UKATEGORIE",
        "UART",
        "UTYP1",
        "ULICHTVERH",
        "IstRad",
        "IstPKW",
        "IstFuss",
        "IstKrad",
        "IstGkfz",
        "IstSonstige",
        "STRZUSTAND",
        "LINREFX",
        "LINREFY"};
  }
  
  public String getULAND() {
    return ULAND;
  }
  public void setULAND(String uLAND) {
    ULAND = uLAND;
  }
  public String getUREGBEZ() {
    return UREGBEZ;
  }
  public void setUREGBEZ(String uREGBEZ) {
    UREGBEZ = uREGBEZ;
  }
  public String getUKREIS() {
    return UKREIS;
  }
  public void setUKREIS(String uKREIS) {
    UKREIS = uKREIS;
  }
  public String getUGEMEINDE() {
    return UGEMEINDE;
  }
  public void setUGEMEINDE(String uGEMEINDE) {
    UGEMEINDE = uGEMEINDE;
  }
  public String getUJAHR() {
    return UJAHR;
  }
  public void setUJAHR(String uJAHR) {
    UJAHR = uJAHR;
  }
  public String getUMONAT() {
    return UMONAT;
  }
  public void setUMONAT(String uMONAT) {
    UMONAT = uMONAT;
  }
  public String getUSTUNDE() {
    return USTUNDE;
  }
  public void setUSTUNDE(String uSTUNDE) {
    USTUNDE = uSTUNDE;
  }
  public String getUWOCHENTAG() {
    return UWOCHENTAG;
  }
  public void setUWOCHENTAG(String uWOCHENTAG) {
    UWOCHENTAG = uWOCHENTAG;
  }
  public String getUKATEGORIE() {
    return UKATEGORIE;
  }
  public void setUKATEGORIE(String uKATEGORIE) {
    UKATEGORIE = uKATEGORIE;
  }
  public String getUART() {
    return UART;
  }
  public void setUART(String uART) {
    UART = uART;
  }
  public String getUTYP1() {
    return UTYP1;
  }
  public void setUTYP1(String uTYP1) {
    UTYP1 = uTYP1;
  }
  public String getULICHTVERH() {
    return ULICHTVERH;
  }
  public void setULICHTVERH(String uLICHTVERH) {
    ULICHTVERH = uLICHTVERH;
  }
  public String getIstRad() {
    return IstRad;
  }
  public void setIstRad(String istRad) {
    IstRad = istRad;
  }
  public String getIstFuss() {
    return IstFuss;
  }
  public void setIstFuss(String istFuss) {
    IstFuss = istFuss;
  }
  public String getIstKrad() {
    return IstKrad;
  }
  public void setIstKrad(String istKrad) {
    IstKrad = istKrad;
  }
  public String getIstGkfz() {
    return IstGkfz;
  }
  public void setIstGkfz(String istGkfz) {
    IstGkfz = istGkfz;
  }
  public String getIstSonstige() {
    return IstSonstige;
  }
  public void setIstSonstige(String istSonstige) {
    IstSonstige = istSonstige;
  }
  public String getSTRZUSTAND() {
    return STRZUSTAND;
  }
  public void setSTRZUSTAND(String sTRZUSTAND) {
    STRZUSTAND = sTRZUSTAND;
  }
  public String getLINREFX() {
    return LINREFX;
  }
  public void setLINREFX(String lINREFX) {
    LINREFX = lINREFX;
  }
  public String getLINREFY() {
    return LINREFY;
  }
  public void setLINREFY(String lINREFY) {
    LINREFY = lINREFY;
  }
}
