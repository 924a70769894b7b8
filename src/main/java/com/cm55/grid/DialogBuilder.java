/*
 * Turns a tree of item definitions into SWT widgets and layouts, and stores each named widget into
 * a public field of a controller object. applyLayout picks a layout strategy from the definition's
 * type and installs it on a composite. createControl and createControlWithMargin build one widget
 * per item, calling back into applyLayout whenever an item is itself a layout definition, so
 * nested definitions become nested composites. Named widgets reach the controller by reflection
 * through setInstanceVar, and selection method names are bound to the controller through
 * MessageDialogs. Margins flow down from the caller, with null meaning zero, while spacing comes
 * from each layout definition; createMenu separately builds a shell's menu bar.
 */
package com.cm55.grid;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import com.cm55.util.ArrayUtil;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * Holds no state besides the static logger, so one instance can build any number of dialogs;
 * subclasses can change margin and spacing defaults by overriding the protected resolve methods at
 * the end.
 */
public class DialogBuilder {
  
  private static final Logger log = LoggerFactory.getLogger(DialogBuilder.class);
  
  /****************************************************************************
   * 
   * <p>レイアウトを適用します。</p>
   */
  public void applyLayout(Composite composite, Object controller, ItemBase udLayout) {
    // A null margin reaches the chosen layout and is turned into a zero margin by resolveMargin.
    applyLayout(composite, controller, udLayout, null);
  }
  
  public void applyLayout(Composite composite, Object controller, ItemBase udLayout, Margin margin) {
 
    if (log.isTraceEnabled()) log.trace("layout "+udLayout.getClass().getSimpleName());
    // The first matching branch wins, so a definition matching several types takes the earliest
    // one; any other ItemBase type ends in InternalError.
    if (udLayout instanceof BorderLayout) {
      applyBorderLayout(composite, controller, (BorderLayout)udLayout, margin);
    } else if (udLayout instanceof ItemList) {
      applyVerticalLayout(composite, controller, (ItemList)udLayout, margin);
    } else if (udLayout instanceof ItemGroup) {
      applyRowGridLayout(composite, controller, (ItemGroup)udLayout, margin);
    } else if (udLayout instanceof RowItems) {
      applyLabelGridLayout(composite, controller, (RowItems)udLayout, margin);
    } else if (udLayout instanceof ItemContainer) {
      applyFlagsLayout(composite, controller, (ItemContainer)udLayout, margin);
    } else if (udLayout instanceof SingleItem) {
      applyFillLayout(composite, controller, (SingleItem)udLayout, margin);
    } else if (udLayout instanceof MenuBarLayout) {
      // MenuBarLayout is the one case that ignores the incoming margin and supplies its own.
      applyMarginLayout(composite, controller, (MenuBarLayout)udLayout);
    } else if (udLayout instanceof SizedItem) {
      applyCustomLayout(composite, controller, (SizedItem)udLayout, margin);
    } else {
      throw new InternalError();
    }
  }
  
  /** BorderLayoutを適用する */
  @SuppressWarnings("unused")
  private void applyBorderLayout(Composite composite, Object controller, BorderLayout borderLayout, Margin margin) {
    
    // コントロールを作成する
    Control center = null, left = null, right = null, top = null, bottom = null;
    // All present children are created before any layout data is built, because the
    // FormAttachments below reference them as anchors.
    if (borderLayout.center != null) center = createControl(composite, controller, borderLayout.center);
    if (borderLayout.left != null) left = createControl(composite, controller, borderLayout.left);
    if (borderLayout.right != null) right = createControl(composite, controller, borderLayout.right);
    if (borderLayout.top != null) top = createControl(composite, controller, borderLayout.top);
    if (borderLayout.bottom != null) bottom = createControl(composite, controller, borderLayout.bottom);
    
    // Width is used for both the left and right margins, height for both the top and bottom
    // margins.
    margin = resolveMargin(margin);
    int leftMargin = margin.width, rightMargin = margin.width;
    int topMargin = margin.height, bottomMargin = margin.height;
    
    Spacing spacing = resolveSpacing(borderLayout.spacing);
    int hSpacing = spacing.hSpacing;
    int vSpacing = spacing.vSpacing;
    
    // Layoutを設定
    // 中央が無ければ大きさの無い部品を中央に置き、上下・左右の推奨サイズが重ならないようにする
    if (center == null) center = new Canvas(composite, 0) { @Override public Point computeSize(int w, int h, boolean c) { return new Point(0, 0); } };
    composite.setLayout(new FormLayout());
    
    // 中心があれば
    if  (center != null) {
      // Each side of the center attaches to a present neighbour plus spacing, or else to the
      // composite edge plus margin; e.g. margin width 5, hSpacing 3, left present, right absent:
      // the left edge sits 3 pixels past the left control and the right edge 5 pixels inside the
      // composite.
      FormData data = new FormData();
      if (left == null) data.left=new FormAttachment(0, leftMargin);
      else data.left=new FormAttachment(left, hSpacing);
      if (right == null) data.right=new FormAttachment(100, -rightMargin);
      else data.right=new FormAttachment(right, -hSpacing);
      if (top == null) data.top=new FormAttachment(0, topMargin);
      else data.top=new FormAttachment(top, vSpacing);
      if (bottom == null) data.bottom=new FormAttachment(100, -bottomMargin);
      else data.bottom=new FormAttachment(bottom, -vSpacing);
      center.setLayoutData(data);
    }
    
    // The left and right columns span vertically between the top and bottom bars, or reach the
    // margins when a bar is absent; a button there keeps its own height.
    if (left != null) {
      FormData data = new FormData();
      data.left=new FormAttachment(0, leftMargin);
      if (top == null) data.top=new FormAttachment(0, topMargin);
      else data.top=new FormAttachment(top, vSpacing);
      if (bottom == null) data.bottom=new FormAttachment(100, -bottomMargin);
      else data.bottom=new FormAttachment(bottom, -vSpacing);
      // ボタンは縦に引き伸ばさず、自分の高さのまま上に寄せる
      if (left instanceof Button) data.bottom = null;
      left.setLayoutData(data);
    }
    
    if (right != null) {
      FormData data = new FormData();
      data.right=new FormAttachment(100, -rightMargin);
      if (top == null) data.top=new FormAttachment(0, topMargin);
      else data.top=new FormAttachment(top, vSpacing);
      if (bottom == null) data.bottom=new FormAttachment(100, -bottomMargin);
      else data.bottom=new FormAttachment(bottom, -vSpacing);
      // ボタンは縦に引き伸ばさず、自分の高さのまま上に寄せる
      if (right instanceof Button) data.bottom = null;
      right.setLayoutData(data);
    }
    
    // Top and bottom bars span the full width between the margins; only one edge is attached, so
    // their height is their preferred height.
    if (top != null) {
      FormData data = new FormData();
      data.top=new FormAttachment(0, topMargin);
      data.left=new FormAttachment(0, leftMargin);
      data.right=new FormAttachment(100, -rightMargin);
      // With no center, the top bar reaches down to the bottom bar, so the two never overlap.
      if (center == null && bottom != null) data.bottom=new FormAttachment(bottom, -vSpacing);
      top.setLayoutData(data);
    }
    
    if (bottom != null) {
      FormData data = new FormData();
      data.bottom=new FormAttachment(100, -bottomMargin);
      data.left=new FormAttachment(0, leftMargin);
      data.right=new FormAttachment(100, -rightMargin);
      bottom.setLayoutData(data);
      // 高さが足りなければ下段も縮み（残りの四分の一まで）、中央に場所を渡す（下段が推奨の高さのままでは中央が潰れる）。残りの半分に収まる下段（ボタンの列など）は縮めない
      Control b = bottom, c = center, t = top;
      composite.addListener(SWT.Resize, e -> {
        Rectangle area = composite.getClientArea();
        int w = area.width - leftMargin - rightMargin;
        int share = area.height - topMargin - bottomMargin - vSpacing - (t == null ? 0 : t.computeSize(w, SWT.DEFAULT).y + vSpacing);
        int free = share - c.computeSize(w, SWT.DEFAULT).y;
        data.height = b.computeSize(w, SWT.DEFAULT).y <= Math.max(free, share / 2) ? SWT.DEFAULT : Math.max(free, share / 4);
      });
    }
    
  }

  /****************************************************************************
   * 
   * <p>VerticalLayoutを適用する。</p>
   * 
   * @param composite 適用先Composite
   * @param controller コントローラ
   * @param verticalLayout vertical layout
   * @param margin 縁空き
   */
  private void applyVerticalLayout(Composite composite, Object controller, ItemList verticalLayout, Margin margin) {
    if (verticalLayout.spacing == Layouts.FLOW) {
      // 横に並べて折り返す
      margin = resolveMargin(margin);
      RowLayout flow = new RowLayout();
      flow.marginWidth = margin.width;
      flow.marginHeight = margin.height;
      flow.spacing = Layouts.FLOW.hSpacing;
      composite.setLayout(flow);
      for (Item item: ArrayUtil.dropNulls(verticalLayout.items)) createControls(composite, item, controller);
      return;
    }
    // One column, so every control gets its own row.
    GridLayout layout = new GridLayout(1, false);
    
    margin = resolveMargin(margin);
    layout.marginWidth = margin.width;
    layout.marginHeight = margin.height;
    
    Spacing spacing = resolveSpacing(verticalLayout.spacing);
    layout.horizontalSpacing = spacing.hSpacing;
    layout.verticalSpacing = spacing.vSpacing;
    
    composite.setLayout(layout);
    
    // Null entries are dropped so they produce no empty rows.
    Item [] vlItems = ArrayUtil.dropNulls(verticalLayout.items);
    
    for (int itemIndex = 0; itemIndex < vlItems.length; itemIndex++) {
      // One item may yield several controls (an ArrayItemDef), each placed in its own row,
      // stretched across the width but kept at preferred height.
      Control [] controls = createControls(composite, vlItems[itemIndex], controller);
      
      for (int cindex = 0; cindex < controls.length; cindex++) {
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        controls[cindex].setLayoutData(data);
      }
      
    }
  }
  
  /** RowGridLayoutを適用する。 */
  private void applyRowGridLayout(Composite composite, Object controller,  ItemGroup rowLayout, Margin margin) {
    
    // controlを作成し、カラム分を数える
    int count = 0;
    
    // Every created control goes into a single row, so the column count must be known before the
    // GridLayout exists; e.g. items [a, null, b] where a yields two controls gives three
    // equal-width columns.
    for (int itemIndex = 0; itemIndex < rowLayout.items.length; itemIndex++) {
      
      if (rowLayout.items[itemIndex] == null) continue;
      Control controls[] = createControls(composite, rowLayout.items[itemIndex], controller);
      
      for (int cindex = 0; cindex < controls.length; cindex++) {
        // FILL_BOTH lets each cell fill its share in both directions.
        GridData data = new GridData(GridData.FILL_BOTH);
        controls[cindex].setLayoutData(data);
        count++;
      }
    }
    
    // レイアウトを適用する
    GridLayout layout = new GridLayout(count, true);
    
    // The margin and spacing are set after the children exist; the layout only runs later, so the
    // order does not change the result.
    margin = resolveMargin(margin);
    layout.marginWidth = margin.width;
    layout.marginHeight = margin.height;
    
    Spacing spacing = resolveSpacing(rowLayout.spacing);
    layout.horizontalSpacing = spacing.hSpacing;
    layout.verticalSpacing = spacing.vSpacing;

    composite.setLayout(layout);
  }
  
  /** GridLayoutを適用する */
  private void applyLabelGridLayout(Composite composite, Object controller, RowItems labelGridLayout, Margin margin) {
    
    // レイアウトを設定
    GridLayout layout = new GridLayout(2, false);
    
    // Two columns: labels on the left, content on the right.
    margin = resolveMargin(margin);
    layout.marginHeight = margin.height;
    layout.marginWidth = margin.width;
    
    Spacing spacing = resolveSpacing(labelGridLayout.spacing);
    layout.horizontalSpacing = spacing.hSpacing;
    layout.verticalSpacing = spacing.vSpacing;
    
    composite.setLayout(layout);
    
    // body
    for (int i = 0; i < labelGridLayout.items.length; i+=2) {
      // Items are read as pairs (even index label, next index content), and a null label skips its
      // content too; e.g. [L1, C1, null, C2, L3, C3] gives rows L1/C1 and L3/C3.
      if (labelGridLayout.items[i] == null) continue;
      // ラベル
      Control label = createControl(composite, controller, labelGridLayout.items[i+0]);
      // The label column fills its cell but does not grab width, so all spare width goes to the
      // content column.
      GridData data = new GridData();
      data.horizontalAlignment = GridData.FILL;
      label.setLayoutData(data);
      
      // 内容
      Control content = createControl(composite, controller, labelGridLayout.items[i+1]);
      data = new GridData();
      data.horizontalAlignment = GridData.FILL;
      data.grabExcessHorizontalSpace = true;
      content.setLayoutData(data);
    }
    
  }

  /** 配置指定に従って単一のコントロールを置くレイアウトを適用する */
  private void applyFlagsLayout(Composite composite, Object controller, ItemContainer flagsLayout, Margin margin) {
    // Places one child inside the margins, with its position chosen by the alignment codes below.
    CenteringLayout layout = new CenteringLayout();
    
    margin = resolveMargin(margin);
    layout.marginWidth = margin.width;
    layout.marginHeight = margin.height;

    // 1:左(上) 2:右(下) 3:一杯 それ以外:中央
    switch (flagsLayout.align.horizontal) {
    case 1:    layout.hAlign = SWT.LEFT;   break;
    case 2:    layout.hAlign = SWT.RIGHT;  break;
    case 3:    layout.hAlign = SWT.FILL;   break;
    default:   layout.hAlign = SWT.CENTER; break; 
    }
    switch (flagsLayout.align.vertical) {
    case 1:    layout.vAlign = SWT.TOP;    break;
    case 2:    layout.vAlign = SWT.BOTTOM; break;
    case 3:    layout.vAlign = SWT.FILL;   break;
    default:   layout.vAlign = SWT.CENTER; break; 
    }
    
    // The single child is created after the layout is installed; the returned control is not kept
    // because the layout works on the composite's children.
    composite.setLayout(layout);
    
    createControl(composite, controller, flagsLayout.item);
  }

  /** GridLayoutを適用し、単一のコントロールを全体に広げる。 */
  private void applyFillLayout(Composite composite, Object controller, SingleItem fillLayout, Margin margin) {
    // A one-cell grid; spacing is not set because there is only one child.
    GridLayout layout = new GridLayout(1, false);
    
    margin = resolveMargin(margin);
    layout.marginWidth = margin.width;
    layout.marginHeight = margin.height;
    
    composite.setLayout(layout);
    
    Control control = createControl(composite, controller, fillLayout.item);
    
    GridData data = new GridData();
    data.horizontalAlignment = GridData.FILL;
    data.verticalAlignment = GridData.FILL;
    data.grabExcessHorizontalSpace = true;
    data.grabExcessVerticalSpace = true;
    
    control.setLayoutData(data);
  }
  
  /**
   * Reports a fixed preferred size from xSize/ySize whatever the hints, and places the first child
   * in the client area inset by the margin on every side; e.g. client area 0,0,200x100 with margin
   * 5x3 gives bounds 5,3,190x94.
   */
  private void applyCustomLayout(Composite composite, Object controller, SizedItem customLayout, Margin aMargin) {
    
    // Resolved once and held in a final local so the anonymous Layout can read it every time it
    // lays out.
    final Margin margin = resolveMargin(aMargin);
    
    Layout layout = new Layout() {
      protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        return new Point(customLayout.xSize, customLayout.ySize);
      }
      
      protected void layout(Composite composite, boolean flushCache) {
        
        Control [] controls = composite.getChildren();
        // With no children yet there is nothing to place; any children beyond the first are left
        // unpositioned.
        if (controls.length <= 0) return;
        Control control = controls[0];
        
        Rectangle rect = composite.getClientArea();
        
        control.setBounds(rect.x + margin.width, rect.y + margin.height,
          rect.width - margin.width * 2, rect.height - margin.height * 2);
      }
      
    };
    
    composite.setLayout(layout);
    // The child is created after the layout is set, so on layout it is found as controls[0].
    createControl(composite, controller, customLayout.item);
    
  }
  
  /** MarginLayoutを適用する */
  public void applyMarginLayout(Composite composite, Object controller, MenuBarLayout marginLayout) {
    if (log.isTraceEnabled()) log.trace("marginLayout "+marginLayout);
    // The layout's own margin is used, falling back to the small default rather than zero.
    Margin margin = marginLayout.margin;
    if (margin == null) margin = defaultMargin();
    
    // A plain widget item is wrapped in SingleItem so it fills the composite inside that margin.
    if (marginLayout.item instanceof ItemBase) {
      applyLayout(composite, controller, (ItemBase)marginLayout.item, margin);
    } else {
      applyLayout(composite, controller, new SingleItem(marginLayout.item), margin);
    }
  }
  
  /****************************************************************************
   * 指定されたアイテムのコントロールを作成する。作成できなかった場合はスタックを出力する。
   * 
   * @param udItem アイテム
   * @return 作成されたコントロール
   */
  public Control createControl(Composite parent, Object controller, Item udItem) {
    if (log.isTraceEnabled()) log.trace("create "+udItem);
    
    // A null result is written to standard error with a stack trace, and is still returned to the
    // caller.
    Control result = createControlWithMargin(parent, controller, udItem, null);
    if (result == null) {
      System.err.println(""+udItem);
      Thread.dumpStack();
    }
    return result;
  }
  
  /**
   * 縁空きを指定してコントロールを作成する。
   */
  public Control createControlWithMargin(Composite parent, Object controller, Item udItem, Margin margin) {
    
    // A null item yields null, which createControl then reports.
    if (udItem == null) return null;
    Control resultControl;
    // A layout definition gets a fresh child composite with that layout applied inside it; only
    // this branch uses the margin, leaf widgets ignore it.
    if (udItem instanceof ItemBase) {
      Composite composite = new Composite(parent, 0);
      applyLayout(composite, controller, (ItemBase)udItem, margin);
      resultControl = composite;
    }
    
    else if (udItem instanceof ButtonItem) resultControl = createButton(parent, controller, (ButtonItem)udItem);
    
    else if (udItem instanceof SpacerItem) resultControl = createLabel(parent, controller, (SpacerItem)udItem);
    
    else if (udItem instanceof ProgressBarDef) resultControl = createProgressBar(parent, controller, (ProgressBarDef)udItem);
    
    else if (udItem instanceof TextEditDef) resultControl = createTextEdit(parent, controller, (TextEditDef)udItem);
    
    else if (udItem instanceof CustomItemDef) resultControl = ((CustomItemDef)udItem).createControl(this, parent, controller);
    
    else if (udItem instanceof LabeledItem) resultControl = createGroup(parent, controller, (LabeledItem)udItem);
    
    else if (udItem instanceof ItemList2) resultControl = createNotebook(parent, controller, (ItemList2)udItem);
    
    else if (udItem instanceof WeightedItemList) resultControl = createSash(parent, controller, (WeightedItemList)udItem);
    
    else if (udItem instanceof VarSpec) resultControl = createTable(parent, controller, (VarSpec)udItem);
    else if (udItem instanceof GroupSpec) resultControl = createTab(parent, controller, (GroupSpec)udItem);
    else if (udItem instanceof ListSpec) resultControl = createCombo(parent, controller, (ListSpec)udItem);
    else if (udItem instanceof RadioOptions) resultControl = createRadioButtons(parent, controller, (RadioOptions)udItem);
    else if (udItem instanceof ComboSpec) resultControl = createToggles(parent, controller, (ComboSpec)udItem);
    else if (udItem instanceof FieldItem) resultControl = createCustom(parent, controller, (FieldItem)udItem);
    else if (udItem instanceof SpinnerItem) resultControl = createSpinner(parent, controller, (SpinnerItem)udItem);
    else if (udItem instanceof FormItem) {
      // FormItem swaps in its own controller for its subtree, so fields named below are assigned
      // on that object instead of the outer one.
      FormItem udController = (FormItem)udItem;
      resultControl = createControl(parent, udController.controller, udController.item);
    } else if (udItem instanceof CompositeItem) {
      CompositeItem udComposite = (CompositeItem)udItem;
      resultControl = createComposite(parent, controller, udComposite);
    } else {
      // Unknown item types print their class and stop the build.
      System.err.println(""+udItem.getClass()+" "+(udItem instanceof ItemBase));
      throw new InternalError();
    }
    return resultControl;
  }
  
  /** アイテムから複数のコントロールを作成する。作成されなければ空配列を返す。 */
  public Control[] createControls(Composite parent, Item udItem, Object controller) {
    
    if (log.isTraceEnabled()) log.trace("createArray "+parent+","+udItem+","+controller);
    
    // An ArrayItemDef builds its own controls; every other item yields an array of zero or one
    // control.
    if (udItem instanceof ArrayItemDef) {
      return ((ArrayItemDef)udItem).createControls(this, parent, controller);
    }
    Control c = createControl(parent, controller, udItem);
    if (c == null)  return new Control[0];
    else return new Control[]{c};
  }
  
  /****************************************************************************
   * 
   * <p>ボタンを作成する。</p>
   */
  private Button createButton(Composite parent, Object controller, ButtonItem udButton) {
    // The style bit is chosen by subtype; any other ButtonItem keeps style 0, which SWT creates as
    // a push button.
    int style = 0;
    if (udButton instanceof PushButtonDef) style |= SWT.RADIO;
    else if (udButton instanceof ButtonItem2) style |= SWT.CHECK;
    else if (udButton instanceof RadioButtonDef) style |= SWT.TOGGLE;
    
    Button button = new Button(parent, style);
    if (udButton.data != null) button.setData(udButton.data);
    if (udButton.text != null) button.setText(udButton.text);
    // The controller field is assigned before handlers are bound; a method name and a direct
    // listener may both be given, and both are bound.
    setInstanceVar(controller, udButton.name, button);
    if (udButton.method != null) MessageDialogs.bindSelectionMethod(button, controller, udButton.method);
    if (udButton.listener != null) MessageDialogs.bindSelectionHandler(button, udButton.listener);
    return button;
  }
  
  /****************************************************************************
   * 
   * <p>ラベルをコントロールとして作成する。</p>
   */
  private Control createLabel(Composite parent, Object controller, SpacerItem udLabel) {
    
    if (log.isTraceEnabled() && udLabel.text != null && udLabel.text.length() > 0)
      log.trace("createLabel "+udLabel.text);
    
    // LabelItem types produce a Label2, all others a plain SWT Label; only the plain label takes
    // an image.
    if (udLabel instanceof LabelItem) {
      Label2 label = new Label2(parent, 0);
      if (udLabel instanceof LabelItem.RightAlignedExtLabelDef) label.setAlignment(SWT.RIGHT);
      if (udLabel.text != null) label.setText(udLabel.text);
      setInstanceVar(controller, udLabel.name, label);
      return label;
    } else {
      Label label = new LabelControl.TextLabel(parent, 0);
      if (udLabel instanceof SpacerItem.RightAlignedLabelDef) label.setAlignment(SWT.RIGHT);
      if (udLabel.text != null) label.setText(udLabel.text);
      if (udLabel.image != null) {
        label.setImage(udLabel.image);
        // Setting an image centres the label, overriding a right alignment chosen earlier.
        label.setAlignment(SWT.CENTER);
      }
      setInstanceVar(controller, udLabel.name, label);
      return label;
    }
  }
  
  /** ProgressBarを作成する。 */
  private Control createProgressBar(Composite parent, Object controller, ProgressBarDef udProgressBar) {
    ProgressBar bar = new ProgressBar(parent, SWT.SMOOTH);
    // The bar runs from 0 to the definition's max.
    bar.setMinimum(0);
    bar.setMaximum(udProgressBar.max);
    setInstanceVar(controller, udProgressBar.name, bar);
    return bar;
  }
  
  private Text createTextEdit(Composite parent, Object controller, TextEditDef udTextEdit) {
    // A bordered single-line field with no handler bound here.
    Text text = new Text(parent, SWT.BORDER|SWT.SINGLE);
    setInstanceVar(controller, udTextEdit.name, text);
    return text;
  }
  
  private Control createGroup(Composite parent, Object controller, LabeledItem udGroup) {
    if (log.isTraceEnabled()) log.trace("createGroup "+udGroup);
    Group group = new Group(parent, 0) {
      // 題名の有無で内側の高さが変わる（GTKは後で割り当てる）ので、題名を変えたら後で中身を並べ直す
      @Override public void setText(String string) {
        super.setText(string);
        getDisplay().asyncExec(() -> { if (!isDisposed()) layout(); });
      }
      @Override protected void checkSubclass() {}
    };
    // The FillLayout makes the one inner control fill the group.
    group.setText(udGroup.text);
    group.setLayout(new FillLayout());
    
    setInstanceVar(controller, udGroup.name, group);
    
    // Without a margin of its own the group uses the small default rather than zero.
    Margin margin = udGroup.margin;
    if (margin == null) margin = defaultMargin();
    
    // A plain widget item is wrapped in MenuBarLayout, which applyLayout handles through
    // applyMarginLayout with that wrapper's margin or the default; a layout item gets the group's
    // margin directly.
    if (!(udGroup.item instanceof ItemBase)) {
      createControlWithMargin(group, controller, new MenuBarLayout(udGroup.item), margin);
    } else {
      createControlWithMargin(group, controller, udGroup.item, margin);
    }
    
    return group;
  }
  
  /****************************************************************************
   * 
   * <p>ノート選択式のコントロールを作成する。</p>
   */
  private Control createNotebook(Composite parent, Object controller, ItemList2 udNotebook) {
    
    // Each child is created directly inside the notebook in array order; a null entry goes through
    // createControl and is reported there.
    NotebookWidget notebook = new NotebookWidget(parent, 0);
    setInstanceVar(controller, udNotebook.name, notebook);
    for (int i = 0; i < udNotebook.items.length; i++) {
      createControl(notebook, controller, udNotebook.items[i]);
    }
    return notebook;
  }
  
  /** Sashコントロールを作成設定する */
  private Control createSash(Composite parent, Object controller, WeightedItemList udSash) {
    
    // セッティングを決める
    int style = (udSash instanceof HorizontalLayout) ? SWT.HORIZONTAL : SWT.VERTICAL;
    
    // アイテムを作成する
    Item [] items = udSash.items;
    
    // Sashを作成
    SashForm sash = new SashForm(parent, style) {
      /** ウェイトで分けたときに、どの子も望ましい大きさを得られる大きさとする */
      @Override
      public Point computeSize(int wHint, int hHint, boolean changed) {
        Point size = super.computeSize(wHint, hHint, changed);
        boolean vertical = (getStyle() & SWT.VERTICAL) != 0;
        int[] weights = getWeights();
        int total = 0, need = 0, i = 0;
        for (int w: weights) total += w;
        for (Control c: getChildren()) {
          if (c instanceof Sash) continue;
          int w = weights[i++];
          if (w <= 0) continue;
          Point p = c.computeSize(vertical ? wHint : SWT.DEFAULT, vertical ? SWT.DEFAULT : hHint, changed);
          need = Math.max(need, ((vertical ? p.y : p.x) + 1) * total / w + 1);
        }
        need += (weights.length - 1) * SASH_WIDTH;
        if (vertical) size.y = Math.max(size.y, need); else size.x = Math.max(size.x, need);
        return size;
      }
    };
    // Children are created in order before weights are set, since SashForm requires the weights
    // array to have one entry per child.
    setInstanceVar(controller, udSash.name, sash);
    for (int i = 0; i < items.length; i++) createControl(sash, controller, items[i]);
    
    // ウェイトを設定
    if (udSash.weights != null) {
      sash.setWeights(udSash.weights);
      // 大きさが変わる度に、望ましい大きさに届かない子へ、余裕のある子から分け直す
      sash.addListener(SWT.Resize, e -> sash.setWeights(shares(sash, udSash.weights)));
    }
    
    return sash;
  }

  /**
   * ウェイトで分けた大きさ。届かない子の不足を他の子の余裕で賄えるなら、届かない子には望ましい
   * 大きさを与え、余裕のある子からは余裕に比例して差し引く。賄えなければウェイトのまま。
   */
  private static int[] shares(SashForm sash, int[] weights) {
    boolean vertical = (sash.getStyle() & SWT.VERTICAL) != 0;
    Rectangle area = sash.getClientArea();
    int avail = (vertical ? area.height : area.width) - (weights.length - 1) * sash.SASH_WIDTH;
    int[] size = new int[weights.length], need = new int[weights.length];
    int total = 0, lack = 0, spare = 0, i = 0;
    for (int w: weights) total += w;
    for (Control c: sash.getChildren()) {
      if (c instanceof Sash || i >= weights.length) continue;
      size[i] = avail * weights[i] / total;
      Point p = weights[i] <= 0 ? new Point(0, 0) : c.computeSize(vertical ? area.width : SWT.DEFAULT, vertical ? SWT.DEFAULT : area.height);
      need[i] = vertical ? p.y : p.x;
      if (need[i] > size[i]) lack += need[i] - size[i]; else spare += size[i] - need[i];
      i++;
    }
    if (lack == 0 || lack > spare || i != weights.length) return weights;
    for (i = 0; i < size.length; i++) size[i] = need[i] > size[i] ? need[i] : size[i] - (size[i] - need[i]) * lack / spare;
    return size;
  }
  
  /** テーブルを作成する */
  private Control createTable(Composite parent, Object controller, VarSpec udTable) {
    // The controller field receives the TableViewer itself, while the caller gets its Table for
    // layout.
    TableViewer tableViewer = new TableViewer(parent, SWT.BORDER);
    setInstanceVar(controller, udTable.name, tableViewer);
    return tableViewer.getTable();
  }
  
  private Control createTab(Composite parent, Object controller, GroupSpec udTab) {
    
    if (log.isTraceEnabled()) log.trace("createTab ");
    
    TabFolder tabFolder = new TabFolder(parent, 0);
    setInstanceVar(controller, udTab.name, tabFolder);
    
    // Tab名とItemを圧縮
    String [] inputNames = ArrayUtil.dropNulls(udTab.names);
    // Nulls are removed from names and items separately, so names and items are matched by
    // position after compaction.
    Item [] inputItems = ArrayUtil.dropNulls(udTab.items);
    
    // With one item, every name gets a tab that shows the same single child control.
    if (inputItems.length == 1) {
      if (log.isTraceEnabled()) log.trace("single item");
      Control child = createControl(tabFolder, controller, inputItems[0]);
    
      TabItem [] tabItems = new TabItem[inputNames.length];
      for (int i = 0; i < inputNames.length; i++) {
        TabItem tabItem = new TabItem(tabFolder, 0);
        tabItem.setText(inputNames[i]);
        tabItems[i] = tabItem;
      }
      for (int i = inputNames.length - 1; i >= 0; i--) tabItems[i].setControl(child);
    } else {
      if (log.isTraceEnabled()) log.trace("multiple items "+inputItems.length);
      // With several items there is one tab per item; extra names are ignored and tabs beyond the
      // names get no text, e.g. names [A, B] with three items leave the third tab blank.
      if (inputNames == null) inputNames = new String[0];
      
      for (int i = 0; i < inputItems.length; i++) {
        
        TabItem tabItem = new TabItem(tabFolder, 0);
        if (i < inputNames.length) tabItem.setText(inputNames[i]);
        
        // コントロールを構築設定する
        Control child = createControl(tabFolder, controller, inputItems[i]);
        tabItem.setControl(child);
        if (log.isTraceEnabled()) log.trace(i+" completed");
      }
    }
    
    if (log.isTraceEnabled()) log.trace("setting method");
    
    // The selection method is bound only after all tabs and children exist.
    if (udTab.method != null) 
      MessageDialogs.bindSelectionMethod(tabFolder, controller, udTab.method);
    
    return tabFolder;
  }
  
  private Combo createCombo(Composite parent, Object controller, ListSpec udCombo) {
    // Read-only, so only the listed texts can be chosen; they are added in array order.
    Combo combo = new Combo(parent, SWT.READ_ONLY);
    
    for (int i = 0; i < udCombo.texts.length; i++) combo.add(udCombo.texts[i]);
    setInstanceVar(controller, udCombo.name, combo);
    if (udCombo.method != null) 
      MessageDialogs.bindSelectionMethod(combo, controller, udCombo.method);
    return combo;
  }
  
  private RadioGroup createRadioButtons(Composite parent, Object controller, RadioOptions udRadios) {
    if (log.isTraceEnabled()) log.trace("createRadioButtons "+udRadios.name);
    
    RadioGroup radios;
    // The vertical flag picks the style; images, when given, are shown together with the texts.
    if (udRadios.vertical) radios = new RadioGroup(parent, SWT.VERTICAL);
    else radios = new RadioGroup(parent);
    
    if (udRadios.images != null) radios.setItemsWithImages(
      (Image[])udRadios.images, udRadios.texts);
    else radios.setItems(udRadios.texts);
    setInstanceVar(controller, udRadios.name, radios);
    
    if (udRadios.method != null) 
      MessageDialogs.bindSelectionMethod(radios, controller, udRadios.method);
    return radios;
  }

  private ButtonBar createToggles(Composite parent, Object controller, ComboSpec udToggles) {
    // Built like the radio group: images with texts when images are given, otherwise texts only.
    ButtonBar toggles = new ButtonBar(parent);
    
    if (udToggles.images != null) toggles.setItemsWithImages(
      (Image[])udToggles.images, udToggles.texts);
    else toggles.setItems(udToggles.texts);
    
    setInstanceVar(controller, udToggles.name, toggles);
    if (udToggles.method != null)     
      MessageDialogs.bindSelectionMethod(toggles, controller, udToggles.method);
    return toggles;
  }
  
  
  /** CustomControlを作成する。 */
  private Control createCustom(Composite parent, Object controller, FieldItem udCustom) {
    
    // The custom control is created from its class, and receives its user data before the
    // controller field is set; the field holds the wrapper while the caller gets its inner
    // control.
    CustomControl customControl = CustomControl.createCustomControl(parent, controller, udCustom.customClass);
    customControl.setUserData(udCustom.userData);
    setInstanceVar(controller, udCustom.name, customControl);
    return customControl.getControl();
  }
  
  private Spinner createSpinner(Composite parent, Object controller, SpinnerItem udSpinner) {
    
    // Only the border style is set; no range or increment is configured here.
    int style = SWT.BORDER;
    
    Spinner spinner = new Spinner(parent, style);
    
    setInstanceVar(controller, udSpinner.name, spinner);
    if (udSpinner.method != null) 
      MessageDialogs.bindSelectionMethod(spinner, controller, udSpinner.method);
      
    return spinner;
  }
  
  /** 名前付きのコンポジットを作成する */
  private Composite createComposite(Composite parent, Object controller, CompositeItem udComposite) {
    
    // An EMBEDDED composite with no layout or children; filling it is left to whoever reads it
    // from the controller field.
    Composite composite = new Composite(parent, SWT.EMBEDDED);
    setInstanceVar(controller, udComposite.name, composite);
    return composite;
  }
  
  /** コントローラの公開フィールドに作成したオブジェクトを設定する。フィールドがListなら追加する。 */
  private void setInstanceVar(Object object, String fieldName, Object assign) {
    if (log.isTraceEnabled()) log.trace("setInstanceVar "+object+", "+fieldName+", "+assign);
    // Unnamed items are created but not stored anywhere.
    if (fieldName == null) return;
    Class objectClass = object.getClass();
    try {
      // getField finds only public fields, searching superclasses as well.
      Field field = objectClass.getField(fieldName);
      // パッケージ外の非公開クラスのパネルでも公開フィールドに代入できるようにする
      field.setAccessible(true);
      Bound bound = field.getAnnotation(Bound.class);
      // A field without the Bound annotation is still assigned; only a warning is logged.
      if (bound == null) log.warn("Missing @KeepField annotation:"+objectClass.getName()+"."+fieldName);
      
      Object fieldValue = field.get(object);
      // A field already holding a List collects every widget sent to that name, so repeated names
      // accumulate; any other value, including null, is replaced.
      if (fieldValue instanceof List) ((List)fieldValue).add(assign);
      else field.set(object, assign);
    }
    catch (NoSuchFieldException ex){
      log.debug("No field named \""+fieldName+"\" in "+objectClass.getName()+" or super classes");
      // A missing or inaccessible field is rethrown unchecked, so a misnamed item stops the whole
      // build.
      throw new RuntimeException(ex);
    } catch (IllegalAccessException ex) {
      log.debug("Could not access field "+fieldName+" of "+objectClass.getName());
      throw new RuntimeException(ex);
    }
  }
  
  /****************************************************************************
   * 
   * <p>メニューを作成する。</p>
   * 
   * @param shell メニューバーを設定するシェル
   * @param controller コントローラ
   * @param udMenu メニュー定義
   * @return 作成されたメニュー
   */
  public Menu createMenu(Shell shell, Object controller, ItemGroup2 udMenu) {
    
    // Only menu bar definitions are accepted; anything else ends in InternalError.
    if (udMenu instanceof MenuBarDef) {
      int style = SWT.BAR;
      Menu menu = new Menu(shell, style);
      
      // menuBarの場合はshellに設定
      if (udMenu instanceof MenuBarDef) {
        // The new bar is installed on the shell before its items are created.
        shell.setMenuBar(menu);
      }
    
      for (int i = 0; i < udMenu.items.length; i++)
        createMenuItem(menu, controller, udMenu.items[i]);
      return menu;
    }

    throw new InternalError();
  }
  
  /****************************************************************************
   * 
   * <p>メニュー項目を作成する。</p>
   */
  private MenuItem createMenuItem(Menu menu, Object controller, NamedTextSpec udItem) {
    
    // タイプを決める
    int style;
    // The menu item style follows the definition subtype; an unknown subtype stops the build.
    if (udItem instanceof LabelSpec) style = SWT.PUSH;
    else if (udItem instanceof CascadeItem) style = SWT.CASCADE;
    else if (udItem instanceof CheckItemDef) style = SWT.CHECK;
    else if (udItem instanceof RadioItemDef) style = SWT.RADIO;
    else throw new InternalError();
    
    // メニュー項目を構築する
    MenuItem item = new MenuItem(menu, style);
    // The selection method is bound before any submenu is built.
    item.setText(udItem.text);
    
    // 選択したときに呼び出すコントローラのメソッドを設定
    if (udItem.method != null)
      MessageDialogs.bindSelectionMethod(item, controller, udItem.method);
    
    if (udItem instanceof CascadeItem) {
      CascadeItem udCascadeItem = (CascadeItem)udItem;
      // A cascade item owns a new drop-down menu whose items are built recursively, so nesting
      // depth follows the definitions.
      Menu cascadeMenu = new Menu(item);
      item.setMenu(cascadeMenu);
      for (int i = 0; i < udCascadeItem.cascadeItems.length; i++)
        createMenuItem(cascadeMenu, controller, udCascadeItem.cascadeItems[i]);
    }
    return item;
  }

  /**
   * Used where a group or MenuBarLayout gives no margin of its own; subclasses can override it.
   */
  protected Margin defaultMargin() {
    return Margin.SMALL_MARGIN;
  }
  
  protected Margin resolveMargin(Margin margin) {
    // A null margin means no inset at all, which is what every layout gets when applyLayout is
    // called without a margin.
    if (margin == null) return Margin.ZERO_MARGIN;
    return margin;
  }
  
  protected Spacing resolveSpacing(Spacing spacing) {
    // A layout definition without spacing falls back to Spacing.DEFAULT.
    if (spacing == null) return Spacing.DEFAULT;
    return spacing;
  }
  
  
}
