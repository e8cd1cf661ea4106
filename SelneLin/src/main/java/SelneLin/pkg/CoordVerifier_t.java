/*
 * Validates a text field holding a latitude or longitude. The text is normalized by
 * Tools.FormatFloat, parsed with the default locale's NumberFormat and checked against ±90 or
 * ±180. When focus leaves the field, shouldYieldFocus runs the check, shows an error dialog and
 * keeps focus on failure, and records the outcome in Verified. The last parsed number stays
 * readable through getValue.
 */
package SelneLin.pkg;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class CoordVerifier_t extends InputVerifier
{
	  private JFrame MainFrame = null;
	  /**
	   * Left false by the no-argument constructor, so that form checks the longitude range.
	   */
	  private boolean AsLatitude;
	  private double Value = 0;
	  
	  public CoordVerifier_t()
	  {
	  }
	  
	  public CoordVerifier_t(boolean AsLatitude)
	  {
		  this.AsLatitude = AsLatitude;
	  }
	  
	  public CoordVerifier_t(JFrame MainFrame,boolean AsLatitude)
	  {
		  this.AsLatitude = AsLatitude;
		  this.MainFrame = MainFrame;
	  }
	  
	  @Override
	  public boolean shouldYieldFocus(JComponent input)
	  {
		// AvoidVerify is true only while the modal dialog is open, so focus moves caused by the
		// dialog pass without running the check again and stacking a second dialog.
		if(AvoidVerify) return true;
		Verified = false;
		if (verify(input)) 
		{
			Verified = true;
		  return true;
		} 
		else 
		{
		  AvoidVerify = true;
	      JOptionPane.showMessageDialog(MainFrame, "Invalid value (" + ErrorMessage + ")", "Value error!",JOptionPane.ERROR_MESSAGE);
		  AvoidVerify = false;
		  return false;
		}
	  }
	  
	  public boolean verify(String input)
	  {
		  ErrorMessage = "";
		  input = Tools.FormatFloat(input);
		double max;
		if(AsLatitude) max = 90.0; else max = 180.0;
	    try
	    {
	      // Value is stored before the range test, so after a range failure getValue returns the
	      // rejected number, while a parse failure keeps the previous one.
	      Value = NumberFormat.getInstance().parse(input).doubleValue();
	      // Bounds are inclusive: as latitude, 90.0 passes but 90.5 fails with " should be from
	      // -90.0 to 90.0".
	      if (Value<-max) 
	      {
	    	ErrorMessage = ErrorMessage+" should be from "+(-max)+" to "+max;
			return false;
	      }
	      if (Value>max) 
	      {
	    	ErrorMessage = ErrorMessage+" should be from "+(-max)+" to "+max;
			return false;
	      }

	      return true;
	    } 
	    catch (ParseException ex) 
	    {
	      ErrorMessage = ErrorMessage+" should be a number";
	      return false;
	    }
	  }

	  @Override
	  public boolean verify(JComponent input) 
	  {
	    // The cast means the verifier works only on JTextField inputs.
	    return verify(((JTextField) input).getText());
	  }

	public double getValue() 
	{
		return Value;
	}

	private boolean AvoidVerify = false;
	private String ErrorMessage;
	private boolean Verified;

	public boolean isVerified() 
	{
		return Verified;
	}

	public void setVerified(boolean verified) 
	{
		this.Verified = verified;
	}
}
