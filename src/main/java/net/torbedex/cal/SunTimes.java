/*
 * Computes local sunrise and sunset times for a latitude, longitude, date and time zone. The
 * constructor does all the work by calling calculate once, and the getters only return stored
 * results. calculate turns the UTC calendar date into a day number and derives the local sidereal
 * time. It then finds the sun's right ascension and declination at the start of the day and one
 * day later, and walks the day hour by hour using linearly interpolated positions. In each hour
 * where the sun's altitude against the horizon threshold changes sign, a parabola through three
 * samples locates the crossing, and the time is formatted with the zone offset and parsed back
 * into a Date.
 */
package net.torbedex.cal;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SunTimes {

  public SunTimes(double latitude, double longitude, Date date, TimeZone timeZone) {

    // Zone offset at the given instant, in hours; for example, 5400000 ms gives 1.5.
    double tzOffset = 1.0 * timeZone.getOffset(date.getTime())/3600000;

    this.latitude = latitude;
    this.longitude = longitude;
    this.date = date;
    this.tzHours = tzOffset;
    // The copy stays in hours for the GMT suffix, because calculate rescales tzHours into a
    // negated fraction of a day.
    this.tzHoursCopy = tzOffset;

    calculate();
  }

  private double latitude;  // latitude in degrees north
  private double longitude; // longitude in degrees east
  private Date date;
  private double tzHours;
  private double tzHoursCopy;

  private SimpleDateFormat yearFormat;
  private SimpleDateFormat monthFormat;
  private SimpleDateFormat dayFormat;
  private SimpleDateFormat timeFormat;

  private int year;
  private int month;
  private int dayOfMonth;
  private int sign;

  private double julianDay;
  private double absDayOffset;
  private double centuryCorrection;

  private int intJulianDay;
  private double dayNumber;
  private double centuryT;

  private double siderealTime;

  private int loopIndex;

  private double zenith;         // zenith angle of sunrise/sunset in radians
  private double sinLatitude;
  private double cosLatitude;

  private double sunRaStart;
  private double sunDecStart;
  private double sunRaEnd;
  private double sunDecEnd;
  private double sunRaCurrent;
  private double sunDec;

  private double hourStep;

  private double hourIndex;
  private double hourFraction;

  private double raSpan;
  private double decSpan;

  private double prevRa;
  private double prevDec;
  private double siderealStart;
  private double hourAngle;

  private double dec;
  private double siderealEnd;

  private double endHourAngle;

  private double midHourAngle;
  private double ra;
  private double midDec;

  private double altitudeStart;
  private double altitudeEnd;
  private double altitudeMid;

  private double riseHour;
  private double riseMinute;
  private double setHour;
  private double setMinute;

  private boolean riseFound = false;
  private boolean setFound = false;

  private boolean neverSets = false;
  private boolean neverRises = false;

  private boolean crossingUp;
  private boolean crossingDown;

  private boolean afterGregorian = false;
  private boolean twilightFlag = false;

  private Date sunriseDate;
  private Date sunsetDate;

  private TimeZone utcZone = TimeZone.getTimeZone("UTC");

  private void calculate() {

    try {

      yearFormat = new SimpleDateFormat("yyyy");
      yearFormat.setLenient(false);
      yearFormat.setTimeZone(utcZone);

      monthFormat = new SimpleDateFormat("M");
      monthFormat.setLenient(false);
      monthFormat.setTimeZone(utcZone);

      dayFormat = new SimpleDateFormat("d");
      dayFormat.setLenient(false);
      dayFormat.setTimeZone(utcZone);

      // The calendar day is read in UTC, not in the given zone.
      year = Integer.parseInt(yearFormat.format(date));
      month = Integer.parseInt(monthFormat.format(date));
      dayOfMonth = Integer.parseInt(dayFormat.format(date));

      // Example: +2 hours becomes -0.0833 day, and a longitude of 90 degrees east becomes 0.25 of
      // a turn.
      tzHours = tzHours / 24.0;
      tzHours = -tzHours;
      longitude = longitude / 360.0;

      if( year >= 1583 ) {
        afterGregorian = true;
      }
      // Example for 2000-01-01: floor(275/9) = 30, then +1, +1721027 and +734000, minus
      // floor(7*2000/4) = 3500, gives 2451558.
      julianDay = 275.0 * ( month );
      julianDay = julianDay / 9.0;
      julianDay = Math.floor(julianDay);
      julianDay = julianDay + dayOfMonth;
      julianDay = julianDay + 1721027;
      julianDay = julianDay + 367.0 * year;
      julianDay = julianDay - Math.floor(7*( year + Math.floor( ( month + 9.0 ) / 12.0 ) ) / 4.0 );

      if (afterGregorian ) {

        if( ( (month-9.0) < 0.0 ) ){
          sign=-1;
        } else {
          sign=1;
        }

        absDayOffset = Math.abs( ( month - 9 ) );
        centuryCorrection = Math.floor(( year + sign * Math.floor( absDayOffset / 7.0) ) );
        centuryCorrection = Math.floor( centuryCorrection / 100.0 ) + 1;
        centuryCorrection = -Math.floor( (centuryCorrection * 3.0)/4.0);

        // Continuing the example: sign -1, offset 8, year term 1999, century 20 and correction -15
        // give 2451558 - 15 + 2 = 2451545.
        julianDay = julianDay + centuryCorrection + 2;

      }

      //
      // NUMBER OF JULIAN CENTURIES AT THIS DATE (used to compute
      // quantities that vary slowly with time)
      //

      intJulianDay = (int) julianDay;
      intJulianDay = intJulianDay-1;
      // For that date, dayNumber becomes -0.5 and centuryT about 1.
      dayNumber = intJulianDay - 2451545.0;
      dayNumber = dayNumber+0.5;
      centuryT = dayNumber / 36525.0;

      centuryT = centuryT +1;

      //
      // LOCAL SIDEREAL TIME (RADIANS)
      //

      siderealTime = (8640184.813 * dayNumber) / 36525.0;
      siderealTime = siderealTime + 24110.5;
      siderealTime = siderealTime + 86636.6 * tzHours;
      siderealTime = siderealTime + 86400 * longitude;
      siderealTime = siderealTime / 86400;

      // Keeps only the fraction of a sidereal day before converting it to radians.
      siderealTime = siderealTime - Math.floor( siderealTime );
      siderealTime = siderealTime * 2 * Math.PI;

    //
    // DAY NUMBER REFERRED TO 12 HOURS UNIVERSAL TIME
    //

      dayNumber = dayNumber+tzHours;

    //
    // GET SUN POSITION AT START OF DAY AND ONE DAY LATER
    //

      for(loopIndex=0;loopIndex<=1;loopIndex+=1) {

        // Each of the two passes evaluates the position at dayNumber and then advances dayNumber
        // by one day, so the second pass gives the position a day later.
        double longitudeOfSun = 0.779072 + 0.00273790931 * dayNumber;
        longitudeOfSun = longitudeOfSun - Math.floor(longitudeOfSun);
        longitudeOfSun = longitudeOfSun * 2 * Math.PI;

        double meanAnomalyOfSun = 0.993126 + 0.0027377785 * dayNumber;
        meanAnomalyOfSun = meanAnomalyOfSun - Math.floor(meanAnomalyOfSun);
        meanAnomalyOfSun = meanAnomalyOfSun * 2 * Math.PI;

        double eclipticLatitude = 0.39785*Math.sin(longitudeOfSun);
        eclipticLatitude = eclipticLatitude - 0.0100*Math.sin(longitudeOfSun - meanAnomalyOfSun);
        eclipticLatitude = eclipticLatitude + 0.00333*Math.sin(longitudeOfSun + meanAnomalyOfSun);
        eclipticLatitude = eclipticLatitude - 0.00021*Math.sin(longitudeOfSun) * centuryT;

        double radius = 1.0 - 0.03349 * Math.cos(meanAnomalyOfSun);
        radius = radius - 0.00014*Math.cos(2*longitudeOfSun);
        radius = radius + 0.00008*Math.cos(longitudeOfSun);

        double tanRa = -0.0001;
        tanRa = tanRa - 0.04129*Math.sin(2*longitudeOfSun);
        tanRa = tanRa + 0.03211*Math.sin(meanAnomalyOfSun);
        tanRa = tanRa - 0.00104*Math.sin(2*longitudeOfSun - meanAnomalyOfSun);
        tanRa = tanRa - 0.00035*Math.sin(2*longitudeOfSun + meanAnomalyOfSun);
        tanRa = tanRa - 0.00008*Math.sin(meanAnomalyOfSun) * centuryT;
        tanRa = tanRa / Math.sqrt(radius - eclipticLatitude*eclipticLatitude);

      //
      // SUN RIGHT ASCENSION
      //

        sunRaCurrent = longitudeOfSun + Math.atan(tanRa / Math.sqrt(1-tanRa*tanRa));

      //
      // SUN DECLINATION
      //

        double sunDecStarted=eclipticLatitude / Math.sqrt(radius);
        sunDec = Math.atan(sunDecStarted / Math.sqrt(1-sunDecStarted*sunDecStarted));

        // Pass 0 fills the start position and pass 1 the end position used for interpolation.
        if( loopIndex == 0 ) {
          sunRaStart = sunRaCurrent;
          sunDecStart = sunDec;
        }
        else {
          sunRaEnd = sunRaCurrent;
          sunDecEnd = sunDec;
        }

        dayNumber = dayNumber + 1;

      }

    //
    // KEEP RIGHT ASCENSION CONTINUOUS ACROSS 2 PI
    //

      if( sunRaEnd < sunRaStart ) {
        sunRaEnd = sunRaEnd + (2 * Math.PI);
      }

      zenith = 1.5853349194640092;
      sinLatitude = Math.sin (latitude*Math.PI/180);
      cosLatitude = Math.cos (latitude*Math.PI/180);

      prevRa = sunRaStart;
      prevDec = sunDecStart;

      raSpan = sunRaEnd - sunRaStart;
      decSpan = sunDecEnd - sunDecStart;

      hourStep = 0.2625161683430047231270;

      // 99 marks a time not yet found; the getters never return it because they check the found
      // flags.
      riseHour = 99.0;
      riseMinute = 99.0;
      setHour = 99.0;
      setMinute = 99.0;

      altitudeStart = 0.0;
      altitudeEnd = 0.0;

      //=============================================================
      //      CHECK EACH HOUR OF THIS DAY
      //=============================================================

      for(loopIndex = 0; loopIndex < 24; loopIndex += 1) {

        hourIndex = loopIndex;
        // Hour i spans the fractions i/24 to (i+1)/24 of the day: ra and dec are the interpolated
        // position at its end, while prevRa and prevDec hold its start.
        hourFraction = (hourIndex + 1) / 24.0;
        ra = sunRaStart + hourFraction * raSpan;
        dec = sunDecStart + hourFraction * decSpan;
        siderealStart = siderealTime+hourIndex * hourStep;
        siderealEnd = siderealStart+hourStep;
        hourAngle = siderealStart-prevRa;
        endHourAngle = siderealEnd-ra;
        midHourAngle = (endHourAngle + hourAngle)/2;
        midDec = (dec + prevDec)/2;

        // Only the first hour computes its starting altitude; later hours reuse the previous end
        // value, so each hour boundary is evaluated once. The value is sin(lat)sin(dec) +
        // cos(lat)cos(dec)cos(hour angle) minus cos(zenith), and it is positive above the
        // threshold.
        if( loopIndex==0 ) {
          double temp = sinLatitude*Math.sin(prevDec);
          altitudeStart = cosLatitude*Math.cos(prevDec);
          altitudeStart = altitudeStart*Math.cos(hourAngle);
          altitudeStart = altitudeStart+temp;
          altitudeStart = altitudeStart-Math.cos(zenith);
        }
        else  {
          altitudeStart = altitudeEnd;
        }

        double temp = sinLatitude * Math.sin(dec);
        altitudeEnd = cosLatitude * Math.cos(dec);
        altitudeEnd = altitudeEnd * Math.cos(endHourAngle);
        altitudeEnd = altitudeEnd + temp;
        altitudeEnd = altitudeEnd - Math.cos(zenith);

        // No sign change means no crossing in this hour, but the start position still advances.
        if (( altitudeStart >= 0.0 && altitudeEnd >= 0.0 ) ||
            ( altitudeStart < 0.0 && altitudeEnd < 0.0 ) ) {
          prevRa = ra;
          prevDec = dec;

          continue;
        }

        temp = sinLatitude * Math.sin(midDec);
        altitudeMid = cosLatitude * Math.cos(midDec);
        altitudeMid = altitudeMid * Math.cos(midHourAngle);
        altitudeMid = altitudeMid + temp;
        altitudeMid = altitudeMid - Math.cos(zenith);

        // alt, barnicle and altitudeStart are the coefficients of a parabola in x over 0 to 1 that
        // matches altitudeStart at 0, altitudeMid at 0.5 and altitudeEnd at 1.
        double a = 2.0 * altitudeEnd - 4.0 * altitudeMid;
        double alt = 2.0 * altitudeStart + a;
        double barnicle = 4 * altitudeMid - 3.0 * altitudeStart - altitudeEnd;

        // isec is the discriminant, so a negative value means no real crossing.
        double isec = (barnicle * barnicle) - (4.0 * alt * altitudeStart);

        if( isec < 0.0 ) {
          prevRa = ra;
          prevDec = dec;

          continue;
        }

        isec = Math.sqrt(isec);

        double xup = -barnicle + isec;
        xup = xup / (2.0 * alt);

        // If the first root falls outside the hour, the other root is used.
        if (xup > 1.0 || xup < 0.0){
          xup = -barnicle - isec;
          xup = xup / (2.0 * alt);
        }

        crossingUp = false;
        crossingDown = false;

        // A value of exactly 0 at either end counts as neither a rise nor a set, so such an hour
        // records nothing.
        if( ( altitudeStart < 0.0) && ( altitudeEnd > 0.0) ) {
          crossingUp = true;
          riseFound = true;
        }

        if( ( altitudeStart > 0.0 ) && ( altitudeEnd < 0.0 ) ) {
          crossingDown = true;
          setFound = true;
        }

        double affectRadius = xup;

        // Example: hourIndex 6 and root 0.5 give 6.508, so hour 6 and minute 30. A later crossing
        // in the same direction replaces an earlier one.
        if( crossingUp ) {
          riseHour = hourIndex + affectRadius + 0.008333333333333333;
          riseHour = Math.floor( riseHour );
          riseMinute = hourIndex + affectRadius + 0.008333333333333333 - riseHour;
          riseMinute = riseMinute * 60.0;
          riseMinute = Math.floor( riseMinute );
        }

        if( crossingDown ) {
          setHour = hourIndex + affectRadius + 0.008333333333333333;
          setHour = Math.floor( setHour );
          setMinute = affectRadius + hourIndex + 0.008333333333333333;
          setMinute = setMinute - setHour;
          setMinute = setMinute * 60.0;
          setMinute = Math.floor( setMinute );
        }

        prevRa = ra;
        prevDec = dec;
      }

      //
      // MISCELLANEOUS CONDITIONS - either sun never rises or never sets
      //

      if(!riseFound && !setFound) {
        if(altitudeEnd < 0.0) {
          neverRises = true;
        }
        else {
          neverSets = true;
         }
      }

      timeFormat = new SimpleDateFormat("d M yyyy HH:mm z");

      String tzSign;

      // A zero offset also gets "-", which gives "GMT-00:00".
      if (tzHoursCopy <= 0) {
        tzSign = "-";
      } else {
        tzSign = "+";
      }

      tzHoursCopy = Math.abs(tzHoursCopy);
      NumberFormat df = new DecimalFormat("00");

      String tzHoursStr = df.format((int) tzHoursCopy);
      // A fractional offset becomes minutes; for example, 5.5 gives "05" and "30".
      String tzMinutesStr = df.format((int) ((tzHoursCopy - (int) tzHoursCopy)*60 ));

      // Example string: "1 1 2000 6:30 GMT+01:00", built on the UTC calendar date and parsed with
      // the pattern above.
      if (riseFound)
        sunriseDate = timeFormat.parse(dayOfMonth + " " + month + " " + year + " " + (int)riseHour + ":" + (int)riseMinute + " GMT" + tzSign + tzHoursStr + ":" + tzMinutesStr);

      if (setFound)
        sunsetDate = timeFormat.parse(dayOfMonth + " " + month + " " + year + " " + (int)setHour + ":" + (int)setMinute + " GMT" + tzSign + tzHoursStr + ":" + tzMinutesStr);

    } catch (ParseException e) {
      // On a parse failure the trace is printed and the Date stays null even though the found flag
      // is true, so the getter returns null.
      e.printStackTrace();
    }

  }

  public Date getSunrise() {
    // Returns null when no rise was found during the day.
    return (riseFound ? sunriseDate : null);
  }

   public Date getSunset() {
    return (setFound ? sunsetDate : null);
  }

  public boolean hasSunrise() {
    return riseFound;
  }

  public boolean hasSunset() {
    return setFound;
  }
}
