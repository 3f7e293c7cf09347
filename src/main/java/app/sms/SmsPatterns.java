package app.sms;

import java.util.ArrayList;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

/**
 * Keyword lists and per-bank rules, all built once when the class is loaded.
 */
public final class SmsPatterns {
    /**
     * Spans in a message matching any of these count as sensitive. A 16-digit card number with
     * optional dash or space every four digits matches, e.g. "1234 5678 9012 3456". So does an
     * 11-digit number starting 09, or a 10-digit one starting 9.
     */
    public static final List<Regex> sensitivePatterns = CollectionsKt.listOf(new Regex[]{
        new Regex("(?:مانده|موجودی|باقیمانده|بیلانس)[^\\d]{0,12}[0-9][0-9,،.٬\\s]*"),
        new Regex("[0-9]{4}[-\\s]?[0-9]{4}[-\\s]?[0-9]{4}[-\\s]?[0-9]{4}"),
        new Regex("[0-9]{6}[*xX\\-.]{2,10}[0-9]{4}"),
        new Regex("(?:کارت|card)[^\\d]{0,4}[0-9*xX\\-\\s]{8,24}"),
        new Regex("(?:به\\s*حساب|از\\s*حساب|حساب|سپرده|شبا|IR)[^\\d]{0,5}[0-9]{4,26}"),
        new Regex("(?:شماره\\s*پیگیری|کد\\s*پیگیری|پیگیری|شماره\\s*ارجاع|کد\\s*ارجاع|شماره\\s*تراکنش|کد\\s*تراکنش|کد\\s*رهگیری|شماره\\s*رهگیری|سند|ref|rrn)[^\\d]{0,6}[0-9]{4,}"),
        new Regex("(?:مرجع|referr?al|شماره\\s*مرجع)[^\\d]{0,6}[0-9]{4,}"),
        new Regex("[0-9]{2,4}[/.\\-][0-9]{1,2}[/.\\-][0-9]{2,4}"),
        new Regex("[0-9]{1,2}:[0-9]{2}(?::[0-9]{2})?"),
        new Regex("(?:به\\s*کارت|از\\s*کارت|به\\s*شماره|شماره\\s*موبایل)[^\\d]{0,6}0?9[0-9]{9}"),
        new Regex("\\b0?9[0-9]{9}\\b")
    });
    /**
     * The trailing space in "واریز " means it matches only when a space follows. "واریزی" does not
     * match it.
     */
    public static final List<String> creditKeywords = CollectionsKt.listOf(new String[]{"واریز به حساب", "واریز مبلغ", "مبلغ واریز", "مبلغ واریزی", "واریز ", "اِناکارت", "اناکارت", "افزایش موجودی به مبلغ", "دریافت وجه", "deposit", "credit"});
    /**
     * buildRule puts every word here into each bank rule's negative words, together with that
     * bank's extra words.
     */
    public static final List<String> debitKeywords = CollectionsKt.listOf(new String[]{"برداشت", "خرید", "پرداخت قبض", "شارژ", "بسته اینترنت", "انتقال کارت به کارت", "کارت به کارت", "انتقال وجه", "انتقال وجه بین حسابی", "پرداخت موفق", "پرداخت شما", "خرید شما", "قسط", "وام", "اقساط", "سود سپرده", "سود مشارکت", "کسر", "رمز پویا", "رمز دوم", "otp"});
    public static final ArrayList<Profile> bankRules;

    static {
        Iterable entries = BankRegistry.BANKS;
        ArrayList rules = new ArrayList(CollectionsKt.collectionSizeOrDefault(entries, 10));
        for (Object obj : entries) {
            String bankId = ((BankEntry) obj).parserName;
            // The switch uses the hash, so each case checks equals again. On a hash collision with
            // another id, break falls through to the generic rule below.
            int code = bankId.hashCode();
            List emptyList = CollectionsKt.emptyList();
            Profile rule;

            // Banks with their own wording; every other bank gets the generic rule after the switch.
            switch (code) {
                // Amount patterns for this bank put the two-word labels before the bare labels.
                case -2079224646:
                    if (!bankId.equals("bank_tejarat")) break;
                    rule = buildRule((BankEntry) obj, CollectionsKt.listOf(new String[]{"واریز مبلغ", "مبلغ واریز", "واریز "}), emptyList, CollectionsKt.listOf(new Regex[]{amountPattern("واریز مبلغ"), amountPattern("مبلغ واریز"), amountPattern("مبلغ"), amountPattern("واریز")}), CollectionsKt.listOf(new Regex("کد\\s*پیگیری[^\\d]{0,6}([0-9]{4,})")));
                    rules.add(rule);
                    continue;
                case -1858784024:
                    if (!bankId.equals("bank_blu")) break;
                    // Only this bank and mellat add extra negative words: "انتقال" here and "به
                    // کارت" for mellat.
                    rule = buildRule((BankEntry) obj, CollectionsKt.listOf(new String[]{"واریز", "اناکارت", "اِناکارت"}), CollectionsKt.listOf("انتقال"), CollectionsKt.listOf(new Regex[]{amountPattern("واریز"), amountPattern("مبلغ")}), CollectionsKt.listOf(new Regex("(?:شماره\\s*پیگیری|پیگیری)[^\\d]{0,6}([0-9]{4,})")));
                    rules.add(rule);
                    continue;
                case 286783150:
                    if (!bankId.equals("bank_mellat")) break;
                    rule = buildRule((BankEntry) obj, CollectionsKt.listOf(new String[]{"واریز به حساب", "واریز مبلغ", "مبلغ واریزی", "واریز ", "اِناکارت", "اناکارت"}), CollectionsKt.listOf("به کارت"), CollectionsKt.listOf(new Regex[]{amountPattern("واریز به حساب"), amountPattern("مبلغ واریزی"), amountPattern("واریز مبلغ"), amountPattern("مبلغ"), amountPattern("واریز")}), CollectionsKt.listOf(new Regex("شماره\\s*پیگیری[^\\d]{0,6}([0-9]{4,})")));
                    rules.add(rule);
                    continue;
                case 424893070:
                    if (!bankId.equals("bank_melli")) break;
                    rule = buildRule((BankEntry) obj, CollectionsKt.listOf(new String[]{"واریز مبلغ", "مبلغ واریز", "واریز ", "دریافت وجه", "افزایش موجودی به مبلغ"}), emptyList, CollectionsKt.listOf(new Regex[]{amountPattern("واریز مبلغ"), amountPattern("مبلغ واریز"), amountPattern("افزایش موجودی به مبلغ"), amountPattern("مبلغ"), amountPattern("واریز")}), CollectionsKt.listOf(new Regex("(?:شماره\\s*پیگیری|پیگیری)[^\\d]{0,6}([0-9]{4,})")));
                    rules.add(rule);
                    continue;
                case 430315657:
                    if (!bankId.equals("bank_saman")) break;
                    rule = buildRule((BankEntry) obj, CollectionsKt.listOf(new String[]{"واریز", "افزایش موجودی به مبلغ"}), emptyList, CollectionsKt.listOf(new Regex[]{amountPattern("واریز"), amountPattern("مبلغ")}), CollectionsKt.listOf(new Regex("(?:شماره\\s*پیگیری|سند)[^\\d]{0,6}([0-9]{4,})")));
                    rules.add(rule);
                    continue;
                case 1208300403:
                    if (!bankId.equals("bank_saderat")) break;
                    rule = buildRule((BankEntry) obj, CollectionsKt.listOf(new String[]{"واریز وجه", "واریز مبلغ", "مبلغ واریز", "واریز "}), emptyList, CollectionsKt.listOf(new Regex[]{amountPattern("واریز وجه"), amountPattern("واریز مبلغ"), amountPattern("مبلغ واریز"), amountPattern("مبلغ"), amountPattern("واریز")}), CollectionsKt.listOf(new Regex("(?:شماره\\s*پیگیری|کد\\s*ارجاع)[^\\d]{0,6}([0-9]{4,})")));
                    rules.add(rule);
                    continue;
                default:
                    break;
            }
            // Banks without a case above share the general credit keywords and two reference
            // patterns. Every reference pattern captures the digit run after its label.
            rule = buildRule((BankEntry) obj, creditKeywords, emptyList, CollectionsKt.listOf(new Regex[]{amountPattern("مبلغ واریز"), amountPattern("مبلغ واریزی"), amountPattern("واریز به حساب"), amountPattern("واریز مبلغ"), amountPattern("مبلغ"), amountPattern("واریز")}), CollectionsKt.listOf(new Regex[]{new Regex("(?:شماره\\s*پیگیری|کد\\s*پیگیری|پیگیری|شماره\\s*ارجاع|کد\\s*ارجاع)[^\\d]{0,6}([0-9]{4,})"), new Regex("(?:سند|سند\\s*شماره)[^\\d]{0,6}([0-9]{4,})")}));
            rules.add(rule);
        }
        // The field is assigned once, only after every entry has a rule.
        bankRules = rules;
    }

    /**
     * The name, senders and keywords come from the bank entry unchanged. The debit keywords are
     * always included in the negative words.
     */
    public static Profile buildRule(BankEntry bank, List positiveWords, List extraNegativeWords, List amountPatterns, List referencePatterns) {
        List negativeWords = CollectionsKt.plus(debitKeywords, extraNegativeWords);
        List senders = bank.senders;
        List keywords = bank.keywords;
        String name = bank.name;
        return new Profile(name, senders, keywords, positiveWords, negativeWords, amountPatterns, referencePatterns);
    }

    /**
     * The label goes in as pattern text without escaping. It is followed by up to 10 non-digits,
     * then a captured run of 3 to 18 characters that starts with a digit. With "مبلغ", the text
     * "مبلغ: 1,250,000 ریال" captures "1,250,000 ", trailing space included.
     */
    public static Regex amountPattern(String label) {
        return new Regex(label.concat("[^\\d]{0,10}([0-9][0-9,،.٬\\s]{2,17})"));
    }
}
