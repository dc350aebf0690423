package de.sysanex.easynpc.configui.client.screen.components;

/** One entry of a select box: the label shown and the value it stands for. */
public record SelectOption<E>(String label, E value) {

  public static <E> SelectOption<E> of(String label, E value) {
    return new SelectOption<>(label, value);
  }
}
