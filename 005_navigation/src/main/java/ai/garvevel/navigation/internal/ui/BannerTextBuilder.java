/*
 * Builds a banner instruction's text for a TextView from its components and starts Glide loads for
 * the image components. Where the text is too wide, components are abbreviated priority by
 * priority until it fits. The constructor wraps each component by kind and records image
 * components as pending span entries, both in this builder and in the shared BannerImageCache. It
 * also groups abbreviatable components by priority in abbreviationState. refreshText sets the
 * text, builds it again for the spans, puts this builder's entries back into the cache and loads
 * each target's image. buildText clears the priority groups when it returns, so they apply to one
 * build.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.instruction.BannerComponents;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BannerTextBuilder {
    public final TextView textView;
    public final BannerImageCache bannerCache;
    public final InstructionTextAggregator abbreviationState;
    public ArrayList<BannerComponentWrapper> components;
    private final ArrayList<BannerInstruction> ownSpanEntries = new ArrayList<>();

    public BannerTextBuilder(TextView tv, List<BannerComponents> bc) {
        BannerImageCache cache;
        // Locking on the class stops two builders on different threads from each creating a shared
        // cache.
        synchronized (BannerImageCache.class) {
            if (BannerImageCache.instance == null) {
                BannerImageCache.instance = new BannerImageCache();
            }
            cache = BannerImageCache.instance;
        }
        this.components = new ArrayList<>();
        bannerCache = cache;
        abbreviationState = new InstructionTextAggregator();
        this.textView = tv;
        this.components = new ArrayList<>();
        int pos = 0;

        for (BannerComponents component : bc) {
            BannerComponentWrapper entry;
            if (!TextUtils.isEmpty(component.imageUrl())) {
                // components.size() is the list position this component's wrapper is about to
                // take; refreshText uses it to find that wrapper again.
                BannerInstruction instruction = new BannerInstruction(component, components.size());
                ownSpanEntries.add(instruction);
                bannerCache.spanEntries.add(instruction);
                // pos grows by each earlier text's length plus one, and wrappers get pos - 1. For
                // the texts "Main" then "St", the wrappers get -1 and then 4.
                entry = new ImageBannerComponent(component, pos - 1);
            } else if (!TextUtils.isEmpty(component.abbreviation())) {
                int size = components.size();
                // Group component indices by their abbreviation priority
                Integer priority = component.abbreviationPriority();
                // A component with no priority still gets the abbreviatable wrapper, but buildText
                // does not abbreviate it because only grouped indices are flipped.
                if (priority != null) {
                    // instructionCache maps each priority to wrapper positions; for example,
                    // priority-0 components at positions 1 and 3 give {0: [1, 3]}.
                    List<Integer> indices = (List<Integer>) abbreviationState.instructionCache.get(priority);
                    if (indices == null) {
                        indices = new ArrayList<>();
                        abbreviationState.instructionCache.put(priority, indices);
                    }
                    indices.add(size);
                }
                entry = new AbbreviatableBannerText(component, pos - 1);
            } else {
                entry = new BannerComponentWrapper(component, pos - 1);
            }

            components.add(entry);
            pos += component.text().length() + 1;
        }

        this.components = components;
    }

    public void refreshText() {
        // The first build may abbreviate and clears the priority groups. The second build
        // therefore skips the width loop and keeps the abbreviation flags the first build set.
        textView.setText(buildText(textView, components, false));
        String text = buildText(textView, components, true);
        // Resetting the shared pending list to this builder's own entries drops entries other
        // builders added since this one was constructed, so spans are made only for this banner's
        // images.
        bannerCache.spanEntries.clear();
        bannerCache.spanEntries.addAll(ownSpanEntries);
        if (!bannerCache.spanEntries.isEmpty()) {
            for (BannerInstruction img : bannerCache.spanEntries) {
                // stepIndex is the wrapper position recorded in the constructor; activeIndex takes
                // that wrapper's index field.
                img.activeIndex = components.get(img.stepIndex).index;
            }
            this.bannerCache.applyImageSpans(textView, text);
            final Context context = textView.getContext();
            textView.getLineHeight();
            // A copy is iterated because targets can remove themselves from imageTargets through
            // the callback given in applyImageSpans.
            final ArrayList<ImageSpanTarget> targets = new ArrayList<>(bannerCache.imageTargets);

            for(ImageSpanTarget ist : targets) {
                if (!TextUtils.isEmpty(ist.segment.imageUrl)) {
                    String imageUrl = ist.segment.imageUrl;
                    Glide.with(context).asBitmap().load(imageUrl).into(ist);
                }
            }
        }
    }

    public String buildText(TextView tv, ArrayList<BannerComponentWrapper> bc, boolean forcePrepare) {
        String text = InstructionTextAggregator.joinInstructionText(bc, forcePrepare);
        // With no priority groups, the joined text is returned as it is, whatever its width.
        if (abbreviationState.instructionCache.isEmpty()) {
            return text;
        } else {
            int itemId = 0;
            // The largest priority bounds the loop, which tries priorities in turn starting at 0.
            final int maxPriority = (Integer) Collections.max(abbreviationState.instructionCache.keySet());
            // Abbreviate components priority by priority until the text fits the view width
            while (true) {
                final Paint paint = new Paint(tv.getPaint());
                // The loop stops once the text is narrower than the view or every priority up to
                // the largest has been used. With groups {0, 2} and text that stays too wide, it
                // flips group 0, skips 1, flips 2, then exits at itemId 3. A view not yet laid out
                // has width 0, so every group is abbreviated.
                if (paint.measureText(text) < tv.getWidth() || itemId > maxPriority) {
                    abbreviationState.instructionCache.clear();
                    return text;
                }

                // itemId++ moves on even when the current priority has no group.
                List<Integer> indices = (List<Integer>) abbreviationState.instructionCache.get(itemId++);
                if (indices == null) {
                    continue;
                }

                // The cast holds because the constructor grouped only components wrapped as
                // AbbreviatableBannerText.
                for (int index : indices) {
                    ((AbbreviatableBannerText) bc.get(index)).useAbbreviation = true;
                }

                text = InstructionTextAggregator.joinInstructionText(bc, forcePrepare);
            }
        }
    }
}
