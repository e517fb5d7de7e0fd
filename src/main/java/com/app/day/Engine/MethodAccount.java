/*
 * Answers questions about account and voucher balances by reading shared static state in
 * Environment. That state is the default account AccountPredefinito, the associated-account list
 * structListAccount_Assoc and the balance list structListSaldoBuoni, whose entries are told apart
 * by a type string compared in lower case ("card", "cadhoc", "online", "cloud"). No method here
 * assigns those fields, so callers must load them first and each call reflects whatever is loaded
 * at that moment. Voucher methods return one matching entry's list, count quantities or total
 * amount × quantity, and the Filtered variants drop items whose product a GiftCard lists as not
 * allowed.
 */
package com.app.day.Engine;

import com.app.day.Beans.AggregatedBuono;
import com.app.day.Beans.GiftCard;
import com.app.day.Beans.Item_Account;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Beans.Item_SaldoBuono;
import com.app.day.Beans.Item_SaldoBuonoScadenza;
import com.app.day.Beans.Item_SaldoWalletScadenza;
import com.app.day.Beans.objNewCadoHoc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static methods and no fields of its own; every answer is recomputed from Environment on
 * each call.
 */
public class MethodAccount {



    /**
     * True as soon as any balance entry has type "card", whatever its voucher list holds; false
     * when the balance list is null or has no such entry. The type is lowercased first, so "CARD"
     * also matches, but every entry must have a non-null type.
     */
    public static boolean haveBuoniCartacei() {
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("card"))
                    return true;
            }
        }
        return false;
    }


    /**
     * Same scan as haveBuoniCartacei, matching type "cadhoc".
     */
    public static boolean haveBuoniCadHoc() {
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("cadhoc"))
                    return true;
            }
        }
        return false;
    }


    /**
     * Same scan, matching type "online".
     */
    public static boolean haveBuoniOnline() {
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("online"))
                    return true;
            }
        }
        return false;
    }


    /**
     * Same scan, matching type "cloud", the type that getBuoniElettronici and findNumberBuoniCloud
     * also read.
     */
    public static boolean haveBuoniElettronici() {
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("cloud"))
                    return true;
            }
        }
        return false;
    }


    /**
     * Checks only the default account, with a case-sensitive match, so "e" is not "E"; a null
     * default account gives false. Since one code is read, at most one of the three AccountIs
     * methods is true.
     */
    public static boolean AccountIsElettronico() {
        boolean isElettronico = false;
        if (Environment.AccountPredefinito != null) {
            isElettronico = Environment.AccountPredefinito.getTypeAccount().equals("E") ? true : false;
        }
        return isElettronico;
    }


    /**
     * Same check for code "C".
     */
    public static boolean AccountIsCartaceo() {
        boolean isCartaceo = false;
        if (Environment.AccountPredefinito != null) {
            isCartaceo = Environment.AccountPredefinito.getTypeAccount().equals("C") ? true : false;
        }
        return isCartaceo;
    }


    /**
     * Same check for code "H".
     */
    public static boolean AccountIsCadHoc() {
        boolean isCadHoc = false;
        if (Environment.AccountPredefinito != null) {
            isCadHoc = Environment.AccountPredefinito.getTypeAccount().equals("H") ? true : false;
        }
        return isCadHoc;
    }


    /**
     * Scans the associated-account list instead of the default account, so this can be true while
     * AccountIsCartaceo is false. Each account needs a non-null type code.
     */
    public static boolean haveAccountCartaceo() {
        if (Environment.structListAccount_Assoc != null) {
            for (Item_Account item_account : Environment.structListAccount_Assoc) {
                if(item_account.getTypeAccount().equals("C"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Same scan for code "E".
     */
    public static boolean haveAccountElettronico() {
        if (Environment.structListAccount_Assoc != null) {
            for (Item_Account item_account : Environment.structListAccount_Assoc) {
                if(item_account.getTypeAccount().equals("E"))
                    return true;
            }
        }
        return false;
    }


    /**
     * Same scan for code "H".
     */
    public static boolean haveAccountCadHoc() {
        if (Environment.structListAccount_Assoc != null) {
            for (Item_Account item_account : Environment.structListAccount_Assoc) {
                if(item_account.getTypeAccount().equals("H"))
                    return true;
            }
        }
        return false;
    }




    /**
     * Returns a new list, empty rather than null when nothing matches, holding the matching
     * account objects themselves in their original order.
     */
    public static ArrayList<Item_Account> getAccountElettronico() {
        ArrayList<Item_Account> arrayAccount = new ArrayList<>();
        if (Environment.structListAccount_Assoc != null) {
            for (Item_Account item_account : Environment.structListAccount_Assoc) {
                if(item_account.getTypeAccount().equals("E"))
                    arrayAccount.add(item_account);
            }
        }
        return arrayAccount;
    }


    /**
     * Same filter for code "C".
     */
    public static ArrayList<Item_Account> getAccountCartaceo() {
        ArrayList<Item_Account> arrayAccount = new ArrayList<>();
        if (Environment.structListAccount_Assoc != null) {
            for (Item_Account item_account : Environment.structListAccount_Assoc) {
                if(item_account.getTypeAccount().equals("C"))
                    arrayAccount.add(item_account);
            }
        }
        return arrayAccount;
    }

    /**
     * Same filter for code "H".
     */
    public static ArrayList<Item_Account> getAccountCadHoc() {
        ArrayList<Item_Account> arrayAccount = new ArrayList<>();
        if (Environment.structListAccount_Assoc != null) {
            for (Item_Account item_account : Environment.structListAccount_Assoc) {
                if(item_account.getTypeAccount().equals("H"))
                    arrayAccount.add(item_account);
            }
        }
        return arrayAccount;
    }




    /**
     * Returns the voucher list of the first "cloud" entry only, or null when there is none; later
     * "cloud" entries are ignored, unlike findNumberBuoniCloud which counts them all.
     */
    public static ArrayList<Item_SaldoBuono> getBuoniElettronici() {
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("cloud"))
                    return saldoBuoni.getArrayBuoni();
            }
        }
        return null;
    }


    /**
     * Counts vouchers, not entries: quantities are summed over every "online" entry, so quantities
     * 2 and 3 give 5. Each matching entry needs a non-null voucher list, as it is iterated without
     * a check.
     */
    public static int findNumberBuoniOnline() {
        int numberBuoni = 0;
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("online")) {
                    ArrayList<Item_SaldoBuono> ArrayBuoni = saldoBuoni.getArrayBuoni();
                    for (Item_SaldoBuono item_saldoBuono : ArrayBuoni) {
                        numberBuoni += item_saldoBuono.getQuantity();
                    }
                }
            }
        }
        return numberBuoni;
    }


    /**
     * tipoBuilder is compared with the lowercased entry type, so callers must pass it in lower
     * case ("cadhoc", not "CadHoc"), or nothing matches and null comes back.
     */
    public static ArrayList<Item_SaldoBuono> getArrayBuoni(String tipoBuilder) {
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals(tipoBuilder))
                    return saldoBuoni.getArrayBuoni();
            }
        }
        return null;
    }




    /**
     * Builds the list of denominations usable for tipoBuild by merging expiry-level items with the
     * same amount. For example, 5.0×2 and 5.0×1 from two products plus 10.0×3 give two rows, 5.0
     * with quantity 3 and 10.0 with quantity 3. The result is empty, never null, when nothing
     * matches.
     */
    public static ArrayList<Item_SaldoBuono> getArrayBuoniAvailable(String tipoBuild, GiftCard giftCard) throws JSONException {
        ArrayList<Item_SaldoBuono> aggregatedBuoniList = new ArrayList<>();
        Map<Double, AggregatedBuono> aggregatedBuoniMap = new HashMap<>();

        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals(tipoBuild)) {
                    ArrayList<Item_SaldoBuonoScadenza> buoniAvailable = saldoBuoni.getArrayBuoniScadenza();
                    if (buoniAvailable != null) {
                        for (Item_SaldoBuonoScadenza buono : buoniAvailable) {
                            // An item is kept when there is no card, the card has no exclusion
                            // list, or the list lacks the item's product; this same rule recurs in
                            // every Filtered method.
                            boolean isEnabled = (giftCard == null ||
                                    giftCard.getProductsNotAllowed() == null ||
                                    !giftCard.getProductsNotAllowed().contains(buono.getProduct()));
                            if (isEnabled) {
                                double amount = buono.getAmount();
                                // Keys are boxed doubles, so only exactly equal amounts merge: 5.0
                                // and 5.00 merge, but a computed 0.30000000000000004 does not
                                // merge with 0.3.
                                AggregatedBuono existingAggregatedBuono = aggregatedBuoniMap.get(amount);
                                if (existingAggregatedBuono != null) {
                                    existingAggregatedBuono.setQuantity(existingAggregatedBuono.getQuantity() + buono.getQuantity());
                                } else {
                                    // The first item's product is kept with the group and later
                                    // same-amount items only add quantity; the product does not
                                    // reach the result rows.
                                    aggregatedBuoniMap.put(amount, new AggregatedBuono(amount, buono.getQuantity(), buono.getProduct()));
                                }
                            }
                        }
                    }
                }
            }
        }

        for (Map.Entry<Double, AggregatedBuono> entry : aggregatedBuoniMap.entrySet()) {
            AggregatedBuono aggregatedBuono = entry.getValue();
            // Each group becomes an Item_SaldoBuono built from a JSON object with only "amount"
            // and "quantity"; JSONObject.put may throw JSONException, which the method declares.
            JSONObject prodotto = new JSONObject();
            prodotto.put("amount", aggregatedBuono.getAmount());
            prodotto.put("quantity", aggregatedBuono.getQuantity());
            aggregatedBuoniList.add(new Item_SaldoBuono(prodotto));
        }

        // HashMap iteration has no defined order, so rows are sorted by ascending amount to give
        // callers a stable order.
        Collections.sort(aggregatedBuoniList, new Comparator<Item_SaldoBuono>() {
            @Override
            public int compare(Item_SaldoBuono o1, Item_SaldoBuono o2) {
                return Double.compare(o1.getAmount(),o2.getAmount());
            }
        });

        return aggregatedBuoniList;
    }







    /**
     * Same counting as findNumberBuoniOnline, for type "card".
     */
    public static int findNumberBuoniCard() {
        int numberBuoni = 0;
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("card")) {
                    ArrayList<Item_SaldoBuono> ArrayBuoni = saldoBuoni.getArrayBuoni();
                    for (Item_SaldoBuono item_saldoBuono : ArrayBuoni) {
                        numberBuoni += item_saldoBuono.getQuantity();
                    }
                }
            }
        }
        return numberBuoni;
    }


    /**
     * Same counting as findNumberBuoniOnline, for type "cloud".
     */
    public static int findNumberBuoniCloud() {
        int numberBuoni = 0;
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("cloud")) {
                    ArrayList<Item_SaldoBuono> ArrayBuoni = saldoBuoni.getArrayBuoni();
                    for (Item_SaldoBuono item_saldoBuono : ArrayBuoni) {
                        numberBuoni += item_saldoBuono.getQuantity();
                    }
                }
            }
        }
        return numberBuoni;
    }


    /**
     * Returns a monetary total. It adds amount × quantity from NewStructCadHoc to amount ×
     * quantity from the cadhoc vouchers, so 2 × 5.0 plus 3 × 10.0 gives 40.0.
     */
    public static double newfindValoreBuoniCadHoc() {
        double valoreBuoni = 0.0;
        // Amount and quantity arrive as strings and are parsed on each call; a non-numeric value
        // throws NumberFormatException and aborts the whole total, and getBalance must be non-null
        // once NewStructCadHoc is set.
        if (Environment.NewStructCadHoc != null) {
            for (objNewCadoHoc item : Environment.NewStructCadHoc.getBalance()) {
                valoreBuoni += (Double.parseDouble(item.getAmount())*Double.parseDouble(item.getQuantity()));
            }
        }

        // Adds the structListSaldoBuoni "cadhoc" total, the same figure findValoreBuoniCadHocD
        // returns, on top of the NewStructCadHoc total.
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("cadhoc")) {
                    ArrayList<Item_SaldoBuono> ArrayBuoni = saldoBuoni.getArrayBuoni();
                    for (Item_SaldoBuono item_saldoBuono : ArrayBuoni) {
                        valoreBuoni += (item_saldoBuono.getQuantity() *item_saldoBuono.getAmount());
                    }
                }
            }
        }
        return  valoreBuoni ;
    }



    /**
     * Same counting as findNumberBuoniOnline, for type "cadhoc".
     */
    public static int findNumberBuoniCadHoc() {
        int numberBuoni = 0;
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("cadhoc")) {
                    ArrayList<Item_SaldoBuono> ArrayBuoni = saldoBuoni.getArrayBuoni();
                    for (Item_SaldoBuono item_saldoBuono : ArrayBuoni) {
                        numberBuoni += item_saldoBuono.getQuantity();
                    }
                }
            }
        }
        return numberBuoni;
    }

    /**
     * Totals amount × quantity over every "cadhoc" entry and returns display text from
     * getOnlyIntegerValue: 2×5.0 + 1×2.5 = 12.5 gives "12.50", while 3×10.0 gives "30".
     */
    public static String findValoreBuoniCadHoc() {
        double valoreBuoni = 0;
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("cadhoc")) {
                    ArrayList<Item_SaldoBuono> ArrayBuoni = saldoBuoni.getArrayBuoni();
                    for (Item_SaldoBuono item_saldoBuono : ArrayBuoni) {
                        valoreBuoni += (item_saldoBuono.getAmount()*item_saldoBuono.getQuantity());
                    }
                }
            }
        }
        return getOnlyIntegerValue(valoreBuoni);
    }

    /**
     * Same total as findValoreBuoniCadHoc as a boxed number; it is 0.0, not null, when the list is
     * null or holds no "cadhoc" entry.
     */
    public static Double findValoreBuoniCadHocD() {
        double importo = 0;
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("cadhoc")) {
                    ArrayList<Item_SaldoBuono> ArrayBuoni = saldoBuoni.getArrayBuoni();
                    for (Item_SaldoBuono item_saldoBuono : ArrayBuoni) {
                        importo += (item_saldoBuono.getAmount()*item_saldoBuono.getQuantity());
                    }
                }
            }
        }

        return importo;
    }


    /**
     * Filtered "cadhoc" total that reads the expiry-level lists instead of getArrayBuoni, so it
     * draws on different data from findValoreBuoniCadHocD. It returns both the number and its
     * getOnlyIntegerValue text, so callers need not format it again.
     */
    public static BuoniResult findValoreBuoniCadHocFiltered(GiftCard giftCard) {
        double importo = 0.0;
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("cadhoc")) {
                    ArrayList<Item_SaldoBuonoScadenza> ArrayBuoni = saldoBuoni.getArrayBuoniScadenza();
                    if (ArrayBuoni != null) {
                        for (Item_SaldoBuonoScadenza item_saldoBuono : ArrayBuoni) {
                            boolean isEnabled = (giftCard == null ||
                                    giftCard.getProductsNotAllowed() == null ||
                                    !giftCard.getProductsNotAllowed().contains(item_saldoBuono.getProduct()));
                            if (isEnabled) {
                                importo += (item_saldoBuono.getAmount() * item_saldoBuono.getQuantity());
                            }
                        }
                    }
                }
            }
        }
        String formattedImporto = getOnlyIntegerValue(importo);
        return new BuoniResult(importo, formattedImporto);
    }



    /**
     * Assigns instead of adding, so with several "cadhoc" entries the last one's wallet total
     * wins; 0.0 when there is none.
     */
    public static double findTotaleWallet() {
        double importo = 0.0;
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("cadhoc")) {
                    importo = saldoBuoni.getTotalWallet();
                }
            }
        }
        return importo;
    }







    /**
     * Sums the allowed wallet amounts from the expiry lists of every "cadhoc" entry. The map
     * groups equal amounts, but each bucket only adds the amount again, so the total equals a
     * plain sum: 5, 5 and 10 make {5: 10, 10: 10} and return 20. No quantity is read.
     */
    public static double findTotaleWalletFiltered(GiftCard giftCard) {
        Map<Double, Double> walletMap = new HashMap<>();

        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("cadhoc")) {
                    ArrayList<Item_SaldoWalletScadenza> walletScadenza = saldoBuoni.getArrayWalletScadenza();
                    if (walletScadenza != null) {
                        for (Item_SaldoWalletScadenza wallet : walletScadenza) {
                            boolean isEnabled = (giftCard == null ||
                                    giftCard.getProductsNotAllowed() == null ||
                                    !giftCard.getProductsNotAllowed().contains(wallet.getProduct()));
                            if (isEnabled) {
                                double amount = wallet.getAmount();
                                if (walletMap.containsKey(amount)) {
                                    walletMap.put(amount, walletMap.get(amount) + amount);
                                } else {
                                    walletMap.put(amount, amount);
                                }
                            }
                        }
                    }
                }
            }
        }

        double totalAmount = 0.0;
        for (Double amount : walletMap.values()) {
            totalAmount += amount;
        }
        return totalAmount;
    }


    /**
     * Unfiltered "cadhoc" balance: the getTotalWallet value of the last matching entry, as in
     * findTotaleWallet, plus amount × quantity of every matching voucher. Wallet 15.0 with
     * vouchers 2×5.0 gives 25.0.
     */
    public static Double findTotaleCh() {
        double wallet=0;
        double buoni=0;
        if(Environment.structListSaldoBuoni!=null){
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("cadhoc")) {
                    wallet=saldoBuoni.getTotalWallet();
                    ArrayList<Item_SaldoBuono> ArrayBuoni = saldoBuoni.getArrayBuoni();
                    for (Item_SaldoBuono item_saldoBuono : ArrayBuoni) {
                        buoni += item_saldoBuono.getAmount()*item_saldoBuono.getQuantity();
                    }
                }
            }
        }
        return wallet+buoni;
    }



    /**
     * Filtered counterpart of findTotaleCh, except that the wallet part is summed from
     * expiry-level wallet items instead of taken from getTotalWallet, and vouchers come from the
     * expiry-level list.
     */
    public static String findTotaleChFiltered(GiftCard giftCard) {
        double walletTotal = 0.0;
        double buoniTotal = 0.0;

        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals("cadhoc")) {
                    ArrayList<Item_SaldoWalletScadenza> walletScadenza = saldoBuoni.getArrayWalletScadenza();
                    if (walletScadenza != null) {
                        for (Item_SaldoWalletScadenza wallet : walletScadenza) {
                            boolean isEnabled = (giftCard == null ||
                                    giftCard.getProductsNotAllowed() == null ||
                                    !giftCard.getProductsNotAllowed().contains(wallet.getProduct()));
                            if (isEnabled) {
                                walletTotal += wallet.getAmount();
                            }
                        }
                    }

                    ArrayList<Item_SaldoBuonoScadenza> ArrayBuoni = saldoBuoni.getArrayBuoniScadenza();
                    if (ArrayBuoni != null) {
                        for (Item_SaldoBuonoScadenza item_saldoBuono : ArrayBuoni) {
                            // Same exclusion rule as the wallet loop, written as nested checks: an
                            // item is dropped only when a card with a non-null list contains its
                            // product.
                            boolean isBuonoEnabled = true;
                            if (giftCard != null) {
                                if (giftCard.getProductsNotAllowed() != null && giftCard.getProductsNotAllowed().contains(item_saldoBuono.getProduct())) {
                                    isBuonoEnabled = false;
                                }
                            }
                            if (isBuonoEnabled) {
                                buoniTotal += (item_saldoBuono.getAmount() * item_saldoBuono.getQuantity());
                            }
                        }
                    }
                }
            }
        }

        double totalImporto = walletTotal + buoniTotal;
        // Always two decimals, unlike getOnlyIntegerValue, so 25.0 gives "25.00"; String.format
        // uses the default locale, so the separator may be a comma.
        return String.format("%.2f", totalImporto);
    }






    /**
     * First matching entry's expiry-level list; null both when no entry matches and when that
     * entry has no list. tipoBuilder must be lower case.
     */
    public static ArrayList<Item_SaldoBuonoScadenza> getArrayBuoniScadenza(String tipoBuilder) {
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals(tipoBuilder))
                    return saldoBuoni.getArrayBuoniScadenza();
            }
        }
        return null;
    }



    /**
     * Unlike getArrayBuoniScadenza, gathers from every matching entry and never returns null. It
     * adds the item objects themselves, so changes made to them through this list affect the
     * shared data too.
     */
    public static ArrayList<Item_SaldoBuonoScadenza> getArrayBuoniScadenzaFiltered(String tipoBuilder, GiftCard giftCard) {
        ArrayList<Item_SaldoBuonoScadenza> filteredList = new ArrayList<>();

        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();

                if (tipoBuono.equals(tipoBuilder)) {
                    ArrayList<Item_SaldoBuonoScadenza> arrayBuoniScadenza = saldoBuoni.getArrayBuoniScadenza();

                    if (arrayBuoniScadenza != null) {
                        for (Item_SaldoBuonoScadenza item : arrayBuoniScadenza) {
                            boolean isEnabled = (giftCard == null ||
                                    giftCard.getProductsNotAllowed() == null ||
                                    !giftCard.getProductsNotAllowed().contains(item.getProduct()));
                            if (isEnabled) {
                                filteredList.add(item);
                            }
                        }
                    }
                }
            }
        }

        return filteredList;
    }


    /**
     * Expands each allowed item into one new item per unit, with quantity 1 and the same amount,
     * expiry and product; 5.0 with quantity 3 becomes three 5.0 items. A quantity of zero or less
     * adds nothing.
     */
    public static ArrayList<Item_SaldoBuonoScadenza> getArrayBuoniScadenzaFilteredDetail(String tipoBuilder, GiftCard giftCard) {
        ArrayList<Item_SaldoBuonoScadenza> filteredList = new ArrayList<>();

        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();

                if (tipoBuono.equals(tipoBuilder)) {
                    ArrayList<Item_SaldoBuonoScadenza> arrayBuoniScadenza = saldoBuoni.getArrayBuoniScadenza();

                    if (arrayBuoniScadenza != null) {
                        for (Item_SaldoBuonoScadenza item : arrayBuoniScadenza) {
                            boolean isEnabled = (giftCard == null ||
                                    giftCard.getProductsNotAllowed() == null ||
                                    !giftCard.getProductsNotAllowed().contains(item.getProduct()));
                            if (isEnabled) {
                                for (int i = 0; i < item.getQuantity(); i++) {
                                    filteredList.add(new Item_SaldoBuonoScadenza(item.getAmount(), 1, item.getExpiry(), item.getProduct()));
                                }
                            }
                        }
                    }
                }
            }
        }

        return filteredList;
    }



    /**
     * Wallet counterpart of getArrayBuoniScadenza: first match only, and null when absent.
     */
    public static ArrayList<Item_SaldoWalletScadenza> getArrayWalletScadenza(String tipoBuilder) {
        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                String tipoBuono = saldoBuoni.getTipologiaBuono().toLowerCase();
                if (tipoBuono.equals(tipoBuilder))
                    return saldoBuoni.getArrayWalletScadenza();
            }
        }
        return null;
    }







    /**
     * Collects the distinct non-null product names from every entry's voucher and wallet expiry
     * lists, whatever the entry type. The set drops duplicates, so the order of the returned list
     * is unspecified.
     */
    public static ArrayList<String> findProductAvailable() {
        Set<String> availableProducts = new HashSet<>();

        if (Environment.structListSaldoBuoni != null) {
            for (Item_Account_SaldoBuoni saldoBuoni : Environment.structListSaldoBuoni) {
                if (saldoBuoni.getArrayBuoniScadenza() != null) {
                    for (Item_SaldoBuonoScadenza buoni : saldoBuoni.getArrayBuoniScadenza()) {
                        String product = buoni.getProduct();
                        if (product != null) {
                            availableProducts.add(product);
                        }
                    }
                }

                if (saldoBuoni.getArrayWalletScadenza() != null) {
                    for (Item_SaldoWalletScadenza wallets : saldoBuoni.getArrayWalletScadenza()) {
                        String product = wallets.getProduct();
                        if (product != null) {
                            availableProducts.add(product);
                        }
                    }
                }
            }
        }

        return new ArrayList<>(availableProducts);
    }


    /**
     * Whole values lose their decimal part by splitting Double.toString output at the dot, so 40.0
     * gives "40". Other values are rounded to two decimals with the default locale, so 12.5 gives
     * "12.50".
     */
    public static String getOnlyIntegerValue(double value) {
        // The remainder is zero only for whole numbers, negatives included: -3.0 % 1 is -0.0,
        // which equals 0.
        if (value % 1 == 0) {
            String valueString = "" + value;
            return valueString.split("\\.")[0];
        } else {
            return String.format("%.2f", value);
        }
    }


    /**
     * Immutable pair returned by findValoreBuoniCadHocFiltered: the raw total and its display
     * string, both set once in the constructor.
     */
    public static class BuoniResult {
        private final double quantita;
        private final String quantitaString;

        public BuoniResult(double quantita, String quantitaString) {
            this.quantita = quantita;
            this.quantitaString = quantitaString;
        }

        public double getQuantita() {
            return quantita;
        }

        public String getQuantitaString() {
            return quantitaString;
        }

    }
}
