package de.sysanex.easynpc.client.screen.components;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/**
 * A slider over a range of values in steps: INTEGER shows and gives whole numbers, DOUBLE one
 * decimal place. onChange runs whenever the user moves it.
 */
public class SliderButton extends AbstractSliderButton {

  protected final double minimumValue;
  protected final double maximumValue;
  protected final double stepSize;
  protected final Type type;
  private final Consumer<SliderButton> onChange;

  public SliderButton(
      int x,
      int y,
      int width,
      int height,
      double targetValue,
      double minimumValue,
      double maximumValue,
      double stepSize,
      Type type,
      Consumer<SliderButton> onChange) {
    super(
        x,
        y,
        width,
        height,
        Component.empty(),
        (targetValue - minimumValue) / (maximumValue - minimumValue));
    this.minimumValue = minimumValue;
    this.maximumValue = maximumValue;
    this.stepSize = stepSize;
    this.type = type;
    this.onChange = onChange;
    updateMessage();
  }

  /** The slider's position as a value of its range, on a whole step. */
  public float getTargetValue() {
    double steps = Math.round(this.value * (this.maximumValue - this.minimumValue) / this.stepSize);
    double targetValue = Math.min(this.maximumValue, this.minimumValue + steps * this.stepSize);
    return (float) (this.type == Type.INTEGER ? Math.round(targetValue) : targetValue);
  }

  protected String formatValue(double value) {
    return this.type == Type.INTEGER
        ? String.valueOf(Math.round(value))
        : String.format(Locale.ROOT, "%.1f", value);
  }

  @Override
  protected void updateMessage() {
    setMessage(Component.literal(formatValue(getTargetValue())));
  }

  @Override
  protected void applyValue() {
    this.onChange.accept(this);
  }

  public enum Type {
    DOUBLE,
    INTEGER
  }
}
