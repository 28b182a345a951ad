package com.fenlerel.connect.common.beans;

import java.util.Arrays;
import java.util.List;

/**
 * Defines engine identifier strings for translation and text AI. ENGINES_COLLECTIONS pairs
 * ConsumableType text_ai and translate, in that order, each with its three engine names.
 */
public interface ConsumableEngines {

    interface TraslateEngines {
        String AzureTranslator = "AzureTranslator";
        String DeeplTranslator = "DeeplTranslator";
        String GoogleTranslator = "GoogleTranslator";
    }

    interface TextAiEngines {
        String OpenAiCompletion = "openai_completions";
        String OpenAiChat = "openai_chat";
        String GoogleAiEngine = "googleai";
    }

    /**
     * Interface fields are implicitly public static final, so this list is built once, when the
     * interface is initialized, and shared by every user.
     */
    List<EnginesCollection> ENGINES_COLLECTIONS = ListHelper.listOf(new EnginesCollection(ConsumableType.text_ai,
                    TextAiEngines.OpenAiCompletion,
                    TextAiEngines.OpenAiChat,
                    TextAiEngines.GoogleAiEngine),
            new EnginesCollection(ConsumableType.translate,
                    TraslateEngines.AzureTranslator,
                    TraslateEngines.DeeplTranslator,
                    TraslateEngines.GoogleTranslator)
    );

    class EnginesCollection {

        private ConsumableType type;
        private List<String> engines;

        /**
         * Wraps the varargs array with Arrays.asList, so the engine list is fixed-size and writes
         * through to that array.
         */
        public EnginesCollection(ConsumableType type, String... engines) {
            this.type = type;
            this.engines = Arrays.asList(engines);
        }

        public List<String> getEngines() {
            return engines;
        }

        public ConsumableType getType() {
            return type;
        }
    }
}
