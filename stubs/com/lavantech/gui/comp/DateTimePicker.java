/*
 * Stand-in for the commercial date-time picker component of the same name, which no
 * registry serves. A plain Swing spinner over a date model, with only the members the
 * project calls.
 */

package com.lavantech.gui.comp;

import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class DateTimePicker extends JSpinner
 {
  public DateTimePicker()
   {
    super(new SpinnerDateModel());
    setEditor(new JSpinner.DateEditor(this, "yyyy-MM-dd HH:mm:ss"));
   }

  public Date getDate()
   {
    return (Date) getValue();
   }

  public void setDate(Date date)
   {
    setValue(date);
   }
 }
