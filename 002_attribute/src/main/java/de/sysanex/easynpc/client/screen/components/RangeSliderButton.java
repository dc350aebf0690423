package de.sysanex.easynpc.client.screen.components;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** A slider that also knows its default value, and shows it beside the current one. */
public class RangeSliderButton extends SliderButton {

  private final double defaultValue;

  public RangeSliderButton(
      int x,
      int y,
      int width,
      int height,
      double targetValue,
      double minimumValue,
      double maximumValue,
      double defaultValue,
      double stepSize,
      Type type,
      Consumer<SliderButton> onChange) {
    super(x, y, width, height, targetValue, minimumValue, maximumValue, stepSize, type, onChange);
    this.defaultValue = defaultValue;
    updateMessage();
  }

  /** For example "12.5 (6.0)" for a value of 12.5 and a default of 6. */
  @Override
  protected void updateMessage() {
    super.updateMessage();
    setMessage(
        Component.literal(getMessage().getString() + " (" + formatValue(this.defaultValue) + ")"));
  }
}
