/*
 * Edits an NPC's projectile attack settings on two pages of widgets and sends every change to the
 * server as one whole ProjectileData record. init reads the current record and the explosion cap
 * from the additional screen data and builds every widget. It records the widgets that belong to a
 * page in pageWidgets and then shows the stored page, and showPage hides the widgets of the other
 * page. sendProjectileData rebuilds a full record from all widgets and skips sending when it
 * equals the last record; otherwise it stores and sends it. Select boxes and the checkbox send at
 * once, sliders send on mouse release and on close, and the item field sends only through its save
 * button.
 */
package de.sysanex.easynpc.configui.client.screen.configuration.attribute;

import de.sysanex.easynpc.client.screen.components.RangeSliderButton;
import de.sysanex.easynpc.client.screen.components.SliderButton;
import de.sysanex.easynpc.client.screen.components.Text;
import de.sysanex.easynpc.client.screen.components.TextButton;
import de.sysanex.easynpc.client.screen.components.TextField;
import de.sysanex.easynpc.configui.client.screen.components.Checkbox;
import de.sysanex.easynpc.configui.client.screen.components.SaveButton;
import de.sysanex.easynpc.configui.client.screen.components.SelectBox;
import de.sysanex.easynpc.configui.client.screen.components.SelectOption;
import de.sysanex.easynpc.configui.data.screen.AdditionalScreenData;
import de.sysanex.easynpc.configui.menu.configuration.ConfigurationMenu;
import de.sysanex.easynpc.configui.network.NetworkMessageHandlerManager;
import de.sysanex.easynpc.data.attack.ProjectileData;
import de.sysanex.easynpc.data.attack.ProjectileHitEffect;
import de.sysanex.easynpc.data.attack.ProjectileImpactEffect;
import de.sysanex.easynpc.data.attack.ProjectileTrailParticle;
import de.sysanex.easynpc.data.attack.ProjectileType;
import de.sysanex.easynpc.network.components.TextComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class ProjectileAttributeConfigurationScreen<T extends ConfigurationMenu>
    extends AttributeConfigurationScreen<T> {

  private static final int LABEL_OFFSET = 10;
  private static final int WIDGET_OFFSET = 110;
  private static final int WIDGET_WIDTH = 150;
  private static final int WIDGET_HEIGHT = 16;
  private static final int SAVE_BUTTON_WIDTH = 20;
  private static final int PAGE_BUTTON_WIDTH = 60;
  private static final int LABEL_TOP_OFFSET = 4;
  private static final int PROJECTILE_ITEM_MAXIMUM_LENGTH = 128;
  private static final int VALID_TEXT_COLOR = 0xE0E0E0;
  private static final int INVALID_TEXT_COLOR = 0xFF5555;
  private static final int ENABLED_TOP_OFFSET = 25;
  private static final int PAGE_BUTTON_TOP_OFFSET = 45;
  private static final int PROJECTILE_TYPE_TOP_OFFSET = 70;
  private static final int PROJECTILE_ITEM_TOP_OFFSET = 90;
  private static final int DAMAGE_TOP_OFFSET = 110;
  private static final int VELOCITY_TOP_OFFSET = 130;
  private static final int INACCURACY_TOP_OFFSET = 150;
  private static final int KNOCKBACK_TOP_OFFSET = 170;
  private static final int SHOT_COUNT_TOP_OFFSET = 190;
  private static final int TRAIL_PARTICLE_TOP_OFFSET = 70;
  private static final int IMPACT_EFFECT_TOP_OFFSET = 90;
  private static final int EXPLOSION_POWER_TOP_OFFSET = 110;
  private static final int HIT_EFFECT_TOP_OFFSET = 130;
  private static final int HIT_EFFECT_LEVEL_TOP_OFFSET = 150;
  private static final int HIT_EFFECT_SECONDS_TOP_OFFSET = 170;

  /**
   * Widgets for each page, which showPage uses to set visibility. Widgets added directly, such as
   * the checkbox and the page buttons, show on both pages.
   */
  private final EnumMap<Page, List<AbstractWidget>> pageWidgets = new EnumMap<>(Page.class);
  /**
   * This field is kept across repeated init calls, so init reopens the page that was last shown.
   */
  private Page page = Page.PROJECTILE;
  private Button projectilePageButton;
  private Button effectsPageButton;
  /**
   * The last record received or sent. sendProjectileData compares a new record against it to skip
   * unchanged data, and the item field compares its parsed id against its projectileItem.
   */
  private ProjectileData projectileData = ProjectileData.DEFAULT;
  /**
   * Cap for explosion power. A value of 0 leaves the explosion slider inactive and forces a sent
   * power of 0.
   */
  private int maximumExplosionPower = 0;

  private Checkbox enabledCheckbox;
  private SelectBox<ProjectileType> projectileTypeSelectBox;
  private TextField projectileItemTextField;
  private Button projectileItemSaveButton;
  private RangeSliderButton damageSlider;
  private RangeSliderButton velocitySlider;
  private RangeSliderButton inaccuracySlider;
  private RangeSliderButton knockbackSlider;
  private RangeSliderButton shotCountSlider;
  private SelectBox<ProjectileTrailParticle> trailParticleSelectBox;
  private SelectBox<ProjectileImpactEffect> impactEffectSelectBox;
  private SelectBox<ProjectileHitEffect> hitEffectSelectBox;
  private RangeSliderButton explosionPowerSlider;
  private RangeSliderButton hitEffectLevelSlider;
  private RangeSliderButton hitEffectSecondsSlider;

  public ProjectileAttributeConfigurationScreen(T menu, Inventory inventory, Component component) {
    super(menu, inventory, component);
  }

  /**
   * Builds one option per enum constant, labelled by the translation key made of the prefix plus
   * the lowercased name. For example, ITEM with the prefix "projectile_type." gives
   * "projectile_type.item". Locale.ROOT keeps the lowercasing independent of the user's locale.
   */
  private static <E extends Enum<E>> List<SelectOption<E>> createOptions(E[] values,
      String translationPrefix) {
    return Arrays.stream(values).map(value -> SelectOption.of(
        TextComponent.getTranslatedConfigText(translationPrefix + value.name().toLowerCase(Locale.ROOT))
            .getString(),
        value)).toList();
  }

  /**
   * Returns the id only when the text parses as a resource location and names a registered item.
   * Malformed text or an unknown item yields null.
   */
  private static ResourceLocation parseProjectileItem(String value) {
    ResourceLocation projectileItem = ResourceLocation.tryParse(value);
    if (projectileItem != null && BuiltInRegistries.ITEM.containsKey(projectileItem)) {
      return projectileItem;
    }
    return null;
  }

  @Override
  public void init() {
    super.init();

    AdditionalScreenData additionalScreenData = (AdditionalScreenData) this.getAdditionalScreenData();
    // Without screen data, the previous record and cap stay in use, which is DEFAULT and 0 on the
    // first open.
    if (additionalScreenData != null) {
      this.projectileData = additionalScreenData.getProjectileData();
      this.maximumExplosionPower = additionalScreenData.getProjectileMaximumExplosionPower();
    }

    // init can run again on the same screen, so the lists are rebuilt to drop the widgets from the
    // earlier run.
    this.pageWidgets.clear();
    for (Page widgetPage : Page.values()) {
      this.pageWidgets.put(widgetPage, new ArrayList<>());
    }

    // A type change first enables or disables the item field and then sends the data.
    this.projectileTypeSelectBox = addPageWidget(Page.PROJECTILE, createSelectBox(PROJECTILE_TYPE_TOP_OFFSET,
        createOptions(ProjectileType.values(), "projectile_type."), projectileType -> {
          updateProjectileItemTextField(projectileType);
          sendProjectileData();
        }));
    this.projectileTypeSelectBox.selectByValue(this.projectileData.projectileType());

    this.trailParticleSelectBox = addPageWidget(Page.EFFECTS, createSelectBox(TRAIL_PARTICLE_TOP_OFFSET,
        createOptions(ProjectileTrailParticle.values(), "projectile_trail_particle."),
        trailParticle -> sendProjectileData()));
    this.trailParticleSelectBox.selectByValue(this.projectileData.trailParticle());

    // An impact effect change turns the explosion slider on or off before sending.
    this.impactEffectSelectBox = addPageWidget(Page.EFFECTS, createSelectBox(IMPACT_EFFECT_TOP_OFFSET,
        createOptions(ProjectileImpactEffect.values(), "projectile_impact_effect."),
        impactEffect -> {
          updateExplosionPowerSlider(impactEffect);
          sendProjectileData();
        }));
    this.impactEffectSelectBox.selectByValue(this.projectileData.impactEffect());

    // A hit effect change turns the level and seconds sliders on or off before sending.
    this.hitEffectSelectBox = addPageWidget(Page.EFFECTS, createSelectBox(HIT_EFFECT_TOP_OFFSET,
        createOptions(ProjectileHitEffect.values(), "projectile_hit_effect."),
        hitEffect -> {
          updateHitEffectSliders(hitEffect);
          sendProjectileData();
        }));
    this.hitEffectSelectBox.selectByValue(this.projectileData.hitEffect());

    // The page buttons are not page widgets, so both stay visible; showPage only deactivates the
    // button for the current page.
    this.projectilePageButton = addRenderableWidget(new TextButton(this.leftPos + LABEL_OFFSET,
        this.buttonTopPos + PAGE_BUTTON_TOP_OFFSET, PAGE_BUTTON_WIDTH, "projectile_page.projectile",
        button -> showPage(Page.PROJECTILE)));

    this.effectsPageButton = addRenderableWidget(new TextButton(
        this.leftPos + LABEL_OFFSET + PAGE_BUTTON_WIDTH + 2, this.buttonTopPos + PAGE_BUTTON_TOP_OFFSET,
        PAGE_BUTTON_WIDTH, "projectile_page.effects", button -> showPage(Page.EFFECTS)));

    // The enabled checkbox is also outside the pages and shows on both of them.
    this.enabledCheckbox = addRenderableWidget(new Checkbox(this.leftPos + LABEL_OFFSET,
        this.buttonTopPos + ENABLED_TOP_OFFSET, "projectile_enabled", this.projectileData.enabled(),
        checkbox -> sendProjectileData()));

    // A field width of 150 - 20 - 2 = 128 leaves room for the save button 2 pixels to its right,
    // so the pair spans the same 150 pixels as the other widgets.
    this.projectileItemTextField = addPageWidget(Page.PROJECTILE, new TextField(this.font,
        this.leftPos + WIDGET_OFFSET, this.buttonTopPos + PROJECTILE_ITEM_TOP_OFFSET,
        WIDGET_WIDTH - SAVE_BUTTON_WIDTH - 2, WIDGET_HEIGHT, this.projectileData.projectileItem().toString(),
        PROJECTILE_ITEM_MAXIMUM_LENGTH));
    this.projectileItemSaveButton = addPageWidget(Page.PROJECTILE, new SaveButton(
        this.projectileItemTextField.getX() + this.projectileItemTextField.getWidth() + 2,
        this.projectileItemTextField.getY() - 1, button -> saveProjectileItem()));
    // On each edit, the text takes the invalid color when parseProjectileItem rejects it, and the
    // save button state is checked again.
    this.projectileItemTextField.setResponder(projectileItem -> {
      this.projectileItemTextField.setTextColor(
          parseProjectileItem(projectileItem) != null ? VALID_TEXT_COLOR : INVALID_TEXT_COLOR);
      updateProjectileItemSaveButton();
    });
    // This runs after the save button exists, because it also updates that button.
    updateProjectileItemTextField(this.projectileData.projectileType());

    // The slider arguments are value, minimum, maximum, default and step. Damage runs from 0.5 to
    // 100 in steps of 0.5 with a default of 6.
    this.damageSlider = addPageWidget(Page.PROJECTILE, createSlider(DAMAGE_TOP_OFFSET, this.projectileData.damage(),
        0.5D, 100.0D, 6.0D, 0.5D, SliderButton.Type.DOUBLE));
    this.velocitySlider = addPageWidget(Page.PROJECTILE, createSlider(VELOCITY_TOP_OFFSET, this.projectileData.velocity(),
        0.5D, 5.0D, 3.0D, 0.1D, SliderButton.Type.DOUBLE));
    this.inaccuracySlider = addPageWidget(Page.PROJECTILE, createSlider(INACCURACY_TOP_OFFSET, this.projectileData.inaccuracy(),
        0.0D, 20.0D, 2.0D, 0.5D, SliderButton.Type.DOUBLE));
    this.knockbackSlider = addPageWidget(Page.PROJECTILE, createSlider(KNOCKBACK_TOP_OFFSET, this.projectileData.knockback(),
        0.0D, 5.0D, 0.0D, 1.0D, SliderButton.Type.INTEGER));
    this.shotCountSlider = addPageWidget(Page.PROJECTILE, createSlider(SHOT_COUNT_TOP_OFFSET, this.projectileData.shotCount(),
        1.0D, 8.0D, 1.0D, 1.0D, SliderButton.Type.INTEGER));

    // The start value is clamped to the cap, and the upper bound is at least 1 so the range is
    // never empty. With a cap of 0, the slider spans 0 to 1 and is left inactive.
    this.explosionPowerSlider = addPageWidget(Page.EFFECTS, createSlider(EXPLOSION_POWER_TOP_OFFSET,
        Math.min(this.projectileData.explosionPower(), this.maximumExplosionPower),
        0.0D, Math.max(this.maximumExplosionPower, 1), 0.0D, 0.5D, SliderButton.Type.DOUBLE));
    // This runs only after the slider exists, because it sets the slider's active flag.
    updateExplosionPowerSlider(this.projectileData.impactEffect());
    this.hitEffectLevelSlider = addPageWidget(Page.EFFECTS, createSlider(HIT_EFFECT_LEVEL_TOP_OFFSET,
        this.projectileData.hitEffectLevel(), 1.0D, 5.0D, 1.0D, 1.0D, SliderButton.Type.INTEGER));
    this.hitEffectSecondsSlider = addPageWidget(Page.EFFECTS, createSlider(HIT_EFFECT_SECONDS_TOP_OFFSET,
        this.projectileData.hitEffectSeconds(), 1.0D, 60.0D, 5.0D, 1.0D, SliderButton.Type.INTEGER));
    updateHitEffectSliders(this.projectileData.hitEffect());

    // Applies the remembered page's visibility to the widgets just built.
    showPage(this.page);
  }

  /**
   * Registers the widget under its page and adds it to the screen. It returns the widget with its
   * own type so the typed fields can hold it.
   */
  private <W extends AbstractWidget> W addPageWidget(Page widgetPage, W widget) {
    this.pageWidgets.get(widgetPage).add(widget);
    return addRenderableWidget(widget);
  }

  private void showPage(Page page) {
    this.page = page;
    this.pageWidgets.forEach((widgetPage, widgets) -> {
      for (AbstractWidget widget : widgets) {
        // Widgets on the other page are hidden and their focus flag is cleared.
        widget.visible = widgetPage == page;
        if (!widget.visible) {
          widget.setFocused(false);
        }
      }
    });
    // The button for the page already shown is disabled, and the other one stays clickable.
    this.projectilePageButton.active = page != Page.PROJECTILE;
    this.effectsPageButton.active = page != Page.EFFECTS;
  }

  private <E> SelectBox<E> createSelectBox(int topOffset, List<SelectOption<E>> options,
      Consumer<E> onChange) {
    return new SelectBox<>(this.leftPos + WIDGET_OFFSET, this.buttonTopPos + topOffset,
        WIDGET_WIDTH, WIDGET_HEIGHT, options, onChange);
  }

  /**
   * The slider callback is empty; slider values are read when sendProjectileData runs, for example
   * on mouse release.
   */
  private RangeSliderButton createSlider(int topOffset, double value, double minimumValue,
      double maximumValue, double defaultValue, double stepSize, SliderButton.Type sliderType) {
    return new RangeSliderButton(this.leftPos + WIDGET_OFFSET, this.buttonTopPos + topOffset,
        WIDGET_WIDTH, WIDGET_HEIGHT, value, minimumValue, maximumValue, defaultValue, stepSize,
        sliderType, true, slider -> {
        });
  }

  /**
   * The slider is active only with a positive cap and the EXPLOSION impact effect.
   */
  private void updateExplosionPowerSlider(ProjectileImpactEffect impactEffect) {
    this.explosionPowerSlider.active = this.maximumExplosionPower > 0
        && impactEffect == ProjectileImpactEffect.EXPLOSION;
  }

  /**
   * Level and seconds are used only for a hit effect other than NONE.
   */
  private void updateHitEffectSliders(ProjectileHitEffect hitEffect) {
    boolean hasHitEffect = hitEffect != ProjectileHitEffect.NONE;
    this.hitEffectLevelSlider.active = hasHitEffect;
    this.hitEffectSecondsSlider.active = hasHitEffect;
  }

  /**
   * The field is editable and active only for the ITEM projectile type, and the save button
   * follows the field's state.
   */
  private void updateProjectileItemTextField(ProjectileType projectileType) {
    boolean isItemProjectile = projectileType == ProjectileType.ITEM;
    this.projectileItemTextField.setEditable(isItemProjectile);
    this.projectileItemTextField.active = isItemProjectile;
    updateProjectileItemSaveButton();
  }

  /**
   * Returns a valid item id that differs from the stored one, and null otherwise, so saving the
   * same item does nothing.
   */
  private ResourceLocation getChangedProjectileItem() {
    ResourceLocation projectileItem = parseProjectileItem(this.projectileItemTextField.getValue());
    if (projectileItem == null || projectileItem.equals(this.projectileData.projectileItem())) {
      return null;
    }
    return projectileItem;
  }

  /**
   * The button is active only when the field is active and holds a new, valid item.
   */
  private void updateProjectileItemSaveButton() {
    this.projectileItemSaveButton
        .active = this.projectileItemTextField.active && getChangedProjectileItem() != null;
  }

  private void saveProjectileItem() {
    ResourceLocation projectileItem = getChangedProjectileItem();
    if (projectileItem == null) {
      return;
    }
    // After sending, projectileData holds the new item, so the update below turns the save button
    // off again.
    sendProjectileData(projectileItem);
    updateProjectileItemSaveButton();
  }

  private void sendProjectileData() {
    // Uses the stored item rather than the field text, so an id that is typed but not saved is
    // never sent by other changes.
    sendProjectileData(this.projectileData.projectileItem());
  }

  private void sendProjectileData(ResourceLocation projectileItem) {
    // Reads every widget, so it must run only after init has built them all. Explosion power is
    // capped again here, and integer settings are rounded from slider values; for example, a
    // knockback of 2.6 becomes 3.
    ProjectileData updatedProjectileData = new ProjectileData(
        this.enabledCheckbox.selected(),
        this.damageSlider.getTargetValue(),
        this.velocitySlider.getTargetValue(),
        this.inaccuracySlider.getTargetValue(),
        this.trailParticleSelectBox.getSelectedValue(),
        this.impactEffectSelectBox.getSelectedValue(),
        Math.min(this.explosionPowerSlider.getTargetValue(), this.maximumExplosionPower),
        this.projectileTypeSelectBox.getSelectedValue(),
        projectileItem,
        Math.round(this.knockbackSlider.getTargetValue()),
        Math.round(this.shotCountSlider.getTargetValue()),
        this.hitEffectSelectBox.getSelectedValue(),
        Math.round(this.hitEffectLevelSlider.getTargetValue()),
        Math.round(this.hitEffectSecondsSlider.getTargetValue()));
    // Skips the network message when nothing changed, which matters because mouse release and
    // closing the screen call this often.
    if (updatedProjectileData.equals(this.projectileData)) {
      return;
    }
    this.projectileData = updatedProjectileData;
    NetworkMessageHandlerManager.getServerHandler().projectileDataChange(this.getEasyNPCUUID(),
        updatedProjectileData);
  }

  @Override
  public boolean mouseReleased(double mouseX, double mouseY, int button) {
    boolean result = super.mouseReleased(mouseX, mouseY, button);
    // Sliders have no callback, so the end of any mouse press, such as a finished drag, is when
    // their values are sent.
    sendProjectileData();
    return result;
  }

  @Override
  public void removed() {
    // Sends any pending changes before the screen is torn down by the super call.
    sendProjectileData();
    super.removed();
  }

  private void drawLabel(GuiGraphics guiGraphics, String translationKey, int topOffset) {
    // The label sits 4 pixels below the top of its row so it lines up with the 16-pixel-high
    // widget beside it.
    Text.drawConfigString(guiGraphics, this.font, translationKey, this.leftPos + LABEL_OFFSET,
        this.buttonTopPos + topOffset + LABEL_TOP_OFFSET);
  }

  @Override
  public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
    super.render(guiGraphics, mouseX, mouseY, partialTicks);

    // Only the current page's labels are drawn, matching the visible widgets. Both pages reuse the
    // same row offsets, such as 70 for the type and the trail particle.
    if (this.page == Page.PROJECTILE) {
      drawLabel(guiGraphics, "projectile_type", PROJECTILE_TYPE_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_item", PROJECTILE_ITEM_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_damage", DAMAGE_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_velocity", VELOCITY_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_inaccuracy", INACCURACY_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_knockback", KNOCKBACK_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_shot_count", SHOT_COUNT_TOP_OFFSET);
    } else {
      drawLabel(guiGraphics, "projectile_trail_particle", TRAIL_PARTICLE_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_impact_effect", IMPACT_EFFECT_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_explosion_power", EXPLOSION_POWER_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_hit_effect", HIT_EFFECT_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_hit_effect_level", HIT_EFFECT_LEVEL_TOP_OFFSET);
      drawLabel(guiGraphics, "projectile_hit_effect_seconds", HIT_EFFECT_SECONDS_TOP_OFFSET);
    }
  }

  private enum Page {
    PROJECTILE,
    EFFECTS
  }
}
