/*
 * Read-write contract for a pin earned at a resort, with its id and earn date.
 */
package com.obrenix.epicmix.data;

import java.util.Date;

public interface AwardedPin {
    Date getEarnDate();

    int getId();

    Pin getPin();

    Resort getResort();

    void setEarnDate(Date earnDate);

    void setId(int id);

    void setPin(Pin pin);

    void setResort(Resort resort);
}
