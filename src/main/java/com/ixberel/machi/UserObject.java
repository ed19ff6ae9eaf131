/*
 * Holds one user's profile values, with every string starting as "" and every number as 0. Its
 * helpers turn stored numbers into display text using Singleton's current position, clock and
 * resources: a rough distance, time since last login, VIP status and an age/constellation/city
 * line.
 */
package com.ixberel.machi;

public class UserObject
{
    /**
     * Strings start as "" so callers can call length() or equals() without null checks.
     */
    public String userID, nickname, picture, gender, constellation, intro, interest, job, city;
    public int isHidden, vipExpiration, age, height, weight, lastLogin, bid, visitCount, isCelebrity, isVerified, followerCount, sentGiftValue, receivedGiftValue;

    public float latitude, longitude;
    public int interestTime;
    public int timestamp;

    public UserObject()
    {
        userID = "";
        isHidden = 0;
        vipExpiration = 0;
        nickname = "";
        picture = "";
        age = 0;
        gender = "";
        constellation = "";
        height = 0;
        weight = 0;
        intro = "";
        interest = "";
        job = "";
        city = "";
        latitude = 0;
        longitude = 0;
        visitCount = 0;
        lastLogin = 0;
        bid = 0;
        isCelebrity = 0;
        isVerified = 0;
        followerCount = 0;
        sentGiftValue = 0;
        receivedGiftValue = 0;

        interestTime = 0;
    }

    public String getDistance()
    {
        float myLatitude = Singleton.myLatitude();
        float myLongitude = Singleton.myLongitude();

        String distanceString;
        // A coordinate of exactly 0 on either axis means the own position is unknown.
        if (myLatitude == 0 || myLongitude == 0)
        {
            distanceString = Singleton.resources.getString(R.string.unknown);
        }
        else
        {
            // Adds the latitude and longitude differences instead of taking a true distance. For
            // example, differences 0.01 and 0.02 give 3.0, shown as 3 km. Differences 0.002 and
            // 0.001 give 0.3, below 1, so it is shown in meters as round(300) = 300.
            float distance = (Math.abs(myLatitude - latitude) + Math.abs(myLongitude - longitude)) * 100;    //本身以"度"為單位，約一度為100公里
            if (distance >= 1)
                distanceString = String.format(Singleton.resources.getString(R.string.km_faraway), Math.round(distance));
            else
                distanceString = String.format(Singleton.resources.getString(R.string.m_faraway), Math.round(distance * 1000));
        }

        return distanceString;
    }

    public String getLoginTime()
    {
        String loginTimeString;
        // Integer division truncates: a difference of 5400 gives 1 hour and 30 gives 0 minutes. A
        // lastLogin of 0 yields a huge difference and so "unknown", as does anything of a week or
        // more.
        int timeDifference = Singleton.getCurrentTimestamp() - lastLogin;

        if (timeDifference < 3600)
        {
            loginTimeString = (timeDifference / 60) + Singleton.resources.getString(R.string.minutes_ago);
        }
        else if (timeDifference < (86400))
        {
            loginTimeString = (timeDifference / 3600) + Singleton.resources.getString(R.string.hours_ago);
        }
        else if (timeDifference < (86400 * 7))
        {
            loginTimeString = (timeDifference / 86400) + Singleton.resources.getString(R.string.days_ago);
        }
        else
        {
            loginTimeString = Singleton.resources.getString(R.string.unknown);
        }

        return loginTimeString;
    }

    public String getPicture()
    {
        return picture;
    }

    public boolean isVip()
    {
        // The check is strict, so an expiration equal to the current timestamp is not VIP.
        if (vipExpiration > Singleton.getCurrentTimestamp())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The age part is always present. Constellation and city are added after " | " only when
     * non-empty, and if a lookup throws that part is just left out.
     */
    public String getInfo()
    {
        String info;

        info = String.format(Singleton.resources.getString(R.string.years_old), age);

        if (!constellation.equals(""))
        {
            try
            {
                info = info + " | " + Singleton.constellationToDisplayString(constellation);
            }
            catch (Exception e) {}
        }

        if (!city.equals(""))
        {
            try
            {
                info = info + " | " + Singleton.applicationContext.getString(Singleton.getStringResourceID(city));
            }
            catch (Exception e) {}
        }

        return info;
    }
}
