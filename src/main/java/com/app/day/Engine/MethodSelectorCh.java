/*
 * Chooses how to pay an amount from the account's vouchers (buoni) and wallet top-ups (ricariche),
 * copying both lists from MethodAccount. Vouchers are sorted by expiry and expanded into one entry
 * per unit. They are tried first with a greedy pass and then, failing an exact hit, with a 0/1
 * knapsack in cents; whichever total is closer to the amount wins. selezionaRicariche covers any
 * shortfall, drawing top-ups in expiry order and possibly using only part of the last one. The
 * gift variant filters vouchers by partner, caps how many units are used and skips top-ups whose
 * product the partner forbids.
 */
package com.app.day.Engine;

import com.app.day.Beans.GiftCard;
import com.app.day.Beans.Item_SaldoBuonoScadenza;
import com.app.day.Beans.Item_SaldoWalletScadenza;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MethodSelectorCh {


    /**
     * Returns the chosen voucher units, the top-ups and the total they cover. That total stays
     * below pAmount when vouchers and wallet together cannot reach it.
     */
    public static Result scegliRisorse(double pAmount){
        double buoni = 0;
        ArrayList<Item_SaldoBuonoScadenza> buoniUnitari = new ArrayList();
        ArrayList<Item_SaldoBuonoScadenza> buoniCopy = new ArrayList();
        ArrayList<Item_SaldoBuonoScadenza> originale =  MethodAccount.getArrayBuoniScadenza("cadhoc");
        for(Item_SaldoBuonoScadenza ii : originale){
            // The fresh copies let sorting and later steps run without touching the objects
            // returned by MethodAccount.
            buoniCopy.add(new Item_SaldoBuonoScadenza(ii.getAmount(),ii.getQuantity(),ii.getExpiry(),ii.getProduct()));
        }

        //Ordino  buoni (data scadenza ASC, amount DESC)
        Collections.sort(buoniCopy, (arg0, arg1) -> {
            if (arg0.getExpiry().equals(arg1.getExpiry())) {
                return Double.compare(arg1.getAmount(), arg0.getAmount());
            } else {
                return arg0.getExpiry().compareTo(arg1.getExpiry());
            }
        });

        //Itero sulla nuova lista e preparo la lista di utilizzo.
        //utilizzo quantita
        ArrayList<Item_SaldoBuonoScadenza> selezionatiBuoni = new ArrayList();
        ArrayList<Item_SaldoWalletScadenza> selezionatiRicariche = new ArrayList();
        // A voucher with quantity q becomes q references to one unit object of quantity 1, so both
        // passes can take units one at a time. For example, amount 5 with quantity 3 adds three
        // entries and 15 to buoni.
        for(Item_SaldoBuonoScadenza b : buoniCopy){
            int quantita = b.getQuantity();
            Item_SaldoBuonoScadenza c = new Item_SaldoBuonoScadenza(b.getAmount(), 1,b.getExpiry(), b.getProduct());

            for(int i =0; i < quantita; i++){
                buoniUnitari.add(c);
            }

            buoni += b.getAmount() * b.getQuantity();
        }

        //caso 1. ricarico wallet anche.
        if(Math.round(pAmount * 100) > Math.round(buoni * 100) && buoni > 0){
            //finito
            selezionatiBuoni.addAll(buoniUnitari);
            // Reached when vouchers exist but total less than pAmount, compared in whole cents so
            // float noise cannot tip the test. Every unit is used and the wallet is asked for the
            // rest, so 20 in vouchers against 30 leaves up to 10 for top-ups.
            RicaricheResult ricaricheResult = selezionaRicariche(buoni, pAmount, false,null);
            ArrayList<Item_SaldoWalletScadenza> selezionatiRicaricheTemp = ricaricheResult.getSelezionatiRicariche();
            double somma = ricaricheResult.getSomma();
            selezionatiRicariche.addAll(selezionatiRicaricheTemp);
            return new Result(selezionatiBuoni, selezionatiRicariche, somma + buoni );
        }

        //caso 2. NON ricarico
        double buoniSelected = 0;
        // With no vouchers, buoniSelected stays 0 and the whole amount falls to the wallet.
        if(buoni > 0)
        {
            //Provo a fare con i primari.
                //seleziono primo buono.
            double parziale = 0;
            // Greedy pass in sorted order: it takes each unit that still fits under pAmount and
            // skips the others. For example, units 10, 5 and 2 for an amount of 12 take 10, skip 5
            // and take 2.
            for (Item_SaldoBuonoScadenza b : buoniUnitari) {
                if (b.getAmount() + parziale <= pAmount)
                {
                    selezionatiBuoni.add(b);
                    parziale = parziale + b.getAmount();
                }

                // Exact double comparison. An exact greedy hit returns at once, without running
                // the knapsack or touching the wallet.
                if(parziale == pAmount){
                    buoni = parziale;
                    return new Result(selezionatiBuoni, selezionatiRicariche, buoni);
                }
            }

            //Provo con calcolatore matematico.
            ArrayList<Item_SaldoBuonoScadenza> calcolatore = calcolatoreNoVincoliSoloBuoni(pAmount,0,buoniUnitari,false);
            // sumAmounts works in rounded cents, so dividing by 100 gives a total comparable with
            // pAmount. For units 5, 4 and 3 and an amount of 7, greedy stops at 5 while the
            // knapsack finds 4 + 3 = 7.
            buoniSelected = sumAmounts(calcolatore) / 100;

            if(buoniSelected == pAmount){
                return new Result(calcolatore, selezionatiRicariche, buoniSelected);
            }

            // The greedy selection already in selezionatiBuoni is kept only when it is strictly
            // closer to pAmount; otherwise the knapsack subset replaces it. Neither total exceeds
            // pAmount.
            if(valorePiuVicino(pAmount,parziale,buoniSelected) == parziale){
                buoniSelected = parziale;
            }
            else{
                selezionatiBuoni.clear();
                selezionatiBuoni.addAll(calcolatore);
            }
            if(buoniSelected == pAmount){
                return new Result(selezionatiBuoni, selezionatiRicariche, buoniSelected);
            }
        }

        //selezioniRicariche
        RicaricheResult r2 = selezionaRicariche(buoniSelected, pAmount, false,null);
        ArrayList<Item_SaldoWalletScadenza> selezionatiRicaricheTemp = r2.getSelezionatiRicariche();
        double somma = r2.getSomma();
        selezionatiRicariche.addAll(selezionatiRicaricheTemp);
        // The wallet is asked for pAmount minus the voucher total, and the result adds whatever
        // the wallet actually supplied.
        return new Result(selezionatiBuoni, selezionatiRicariche, buoniSelected + somma);
    }


    /**
     * Delegates to the overload below with a freshly constructed RicalcolaWalletPar and the same
     * cap.
     */
    public static ResultGift scegliRisorseGift(double pAmount, boolean x, int max_buono){
        return scegliRisorseGift(pAmount, max_buono, new RicalcolaWalletPar());
    }

    /**
     * Follows scegliRisorse but has no all-vouchers shortcut. Vouchers come filtered for the
     * selected partner, both passes take at most max_buono units, and top-ups pass through the
     * partner's product exclusions. A null pRisorse leaves the partner null.
     */
    public static ResultGift scegliRisorseGift(double pAmount, int max_buono, RicalcolaWalletPar pRisorse){
        GiftCard gc = null;
        if(pRisorse != null)
            gc = pRisorse.getPartnerSelected();

        double buoni = 0;
        ArrayList<Item_SaldoBuonoScadenza> buoniUnitari = new ArrayList();
        ArrayList<Item_SaldoBuonoScadenza> buoniCopy = new ArrayList();
        ArrayList<Item_SaldoBuonoScadenza> originale =  MethodAccount.getArrayBuoniScadenzaFiltered("cadhoc", gc);
        for(Item_SaldoBuonoScadenza ii : originale){
            buoniCopy.add(new Item_SaldoBuonoScadenza(ii.getAmount(),ii.getQuantity(),ii.getExpiry(),ii.getProduct()));
        }

        //Ordino  buoni (data scadenza ASC, amount DESC)
        Collections.sort(buoniCopy, (arg0, arg1) -> {
            if (arg0.getExpiry().equals(arg1.getExpiry())) {
                return Double.compare(arg1.getAmount(), arg0.getAmount());
            } else {
                return arg0.getExpiry().compareTo(arg1.getExpiry());
            }
        });

        //Itero sulla nuova lista e preparo la lista di utilizzo.
        //utilizzo quantita
        ArrayList<Item_SaldoBuonoScadenza> selezionatiBuoni = new ArrayList();
        ArrayList<Item_SaldoWalletScadenza> selezionatiRicariche = new ArrayList();
        for(Item_SaldoBuonoScadenza b : buoniCopy){
            int quantita = b.getQuantity();
            Item_SaldoBuonoScadenza c = new Item_SaldoBuonoScadenza(b.getAmount(), 1,b.getExpiry(), b.getProduct());

            for(int i =0; i < quantita; i++){
                buoniUnitari.add(c);
            }

            buoni += b.getAmount() * b.getQuantity();
        }


        //caso 1. NON ricarico
        double buoniSelected = 0;
        if(buoni > 0)
        {
            //Provo a fare con i primari.
            //seleziono primo buono.
            double parziale = 0;
            for (Item_SaldoBuonoScadenza b : buoniUnitari) {
                // The check comes before adding, so the greedy selection never exceeds max_buono
                // units, and a cap of 0 selects nothing.
                if (selezionatiBuoni.size() >= max_buono)
                    break;

                if (b.getAmount() + parziale <= pAmount)
                {
                    selezionatiBuoni.add(b);
                    parziale = parziale + b.getAmount();
                }


                if(parziale == pAmount){
                    buoni = parziale;
                    return new ResultGift(selezionatiBuoni, selezionatiRicariche, buoni);
                }
            }

            //Provo con calcolatore matematico.
            ArrayList<Item_SaldoBuonoScadenza> calcolatore = calcolatoreNoVincoliSoloBuoni(pAmount,max_buono,buoniUnitari,true);
            // The knapsack runs with the count limit on, so its subset also holds at most
            // max_buono units.
            buoniSelected = sumAmounts(calcolatore) / 100;

            if(buoniSelected == pAmount){
                return new ResultGift(calcolatore, selezionatiRicariche, buoniSelected);
            }

            if(valorePiuVicino(pAmount,parziale,buoniSelected) == parziale){
                buoniSelected = parziale;
            }
            else{
                selezionatiBuoni.clear();
                selezionatiBuoni.addAll(calcolatore);
            }
            if(buoniSelected == pAmount){
                return new ResultGift(selezionatiBuoni, selezionatiRicariche, buoniSelected);
            }
        }

        //selezioniRicariche
        RicaricheResult r2 = selezionaRicariche(buoniSelected, pAmount, true,gc);
        ArrayList<Item_SaldoWalletScadenza> selezionatiRicaricheTemp = r2.getSelezionatiRicariche();
        double somma = r2.getSomma();
        selezionatiRicariche.addAll(selezionatiRicaricheTemp);
        return new ResultGift(selezionatiBuoni, selezionatiRicariche, buoniSelected + somma);
    }

    /*
        sceglie risorse riccariche ordinandole per data di scadenza
     */
    public static RicaricheResult selezionaRicariche(double pParziale, double pAmount, boolean isGift, GiftCard pPartner){
        // The entries are copied, sorted so the earliest expiry comes first, and then taken in
        // that order.
        ArrayList<Item_SaldoWalletScadenza> wallet = new ArrayList();
        ArrayList<Item_SaldoWalletScadenza> walletBack =  MethodAccount.getArrayWalletScadenza("cadhoc");
        for(Item_SaldoWalletScadenza i : walletBack){
            wallet.add(new Item_SaldoWalletScadenza(i.getAmount(),i.getExpiry(), i.getProduct()));
        }

        //Ordino per data scadenza del wallet !
        Collections.sort(wallet, new Comparator<Item_SaldoWalletScadenza>() {
            @Override
            public int compare(Item_SaldoWalletScadenza o1, Item_SaldoWalletScadenza o2) {
                return o1.getExpiry().compareTo(o2.getExpiry());
            }
        });


        ArrayList<Item_SaldoWalletScadenza> selezionatiRicariche = new ArrayList();
        //seleziono ricariche
        double somma = 0;
        for (Item_SaldoWalletScadenza b : wallet) {
            boolean scegliMi = true;
            // Only a gift payment with a partner and a non-null exclusion list can skip an entry;
            // every other entry is eligible.
            if(isGift)
            {
                if(pPartner != null){
                    if(pPartner.getProductsNotAllowed() != null){
                        if(pPartner.getProductsNotAllowed().contains(b.getProduct()))
                            scegliMi= false;
                    }
                }
            }

            if(!scegliMi)
                continue;


            // A top-up that fits is used whole. pParziale tracks vouchers plus top-ups, while
            // somma counts only top-ups.
            if (b.getAmount() + pParziale <= pAmount) {
                selezionatiRicariche.add(b);
                pParziale = pParziale + b.getAmount();
                somma = somma + b.getAmount();
            } else {
                //Situzione particoalre dove gli amount non sono esatti.

                double residuo = pAmount - pParziale;
                // The first top-up that does not fit is split: a new entry for just the remaining
                // residuo is added and the loop ends. For example, 20 covered of 30 with top-ups 4
                // and 8 takes 4, then 6 of the 8, giving somma 10.
                Item_SaldoWalletScadenza ricaricaParziale = new Item_SaldoWalletScadenza(residuo, b.getExpiry(),b.getProduct());
                selezionatiRicariche.add(ricaricaParziale);
                somma = somma + residuo;
                break;
            }

            // Stops once whole top-ups have reached the amount.
            if (pParziale >= pAmount)
                break;
        }

        // somma falls short of the remainder only when the eligible top-ups run out first.
        return new RicaricheResult(selezionatiRicariche, somma);
    }


    public static double ricalcolaWallet(double pImporto, double pBuoni,boolean isGiftCard){
        return ricalcolaWallet(pImporto,pBuoni, isGiftCard,new RicalcolaWalletPar());
    }


    /**
     * Returns how much wallet to spend: the part of pImporto that pBuoni leaves uncovered, capped
     * at the wallet total, or 0 when vouchers cover it all. For example, 50 with 30 in vouchers
     * gives 20, or 15 if the wallet holds only 15.
     */
    public static double ricalcolaWallet(double pImporto, double pBuoni, boolean isGiftCard, RicalcolaWalletPar pRisorse){
        double ricaricaFIN = 0;

        GiftCard partner = new GiftCard();
        double wallet;
        // The partner-filtered wallet total applies only when a partner is selected and isGiftCard
        // is true; every other case uses the full wallet.
        if(pRisorse.getPartnerSelected() != null){
            partner = pRisorse.getPartnerSelected();
            if(isGiftCard)
                wallet = MethodAccount.findTotaleWalletFiltered(partner);
            else
                wallet = MethodAccount.findTotaleWallet();
        }
        else {
            wallet = MethodAccount.findTotaleWallet();
        }

        if(pImporto > pBuoni){
            double ricaricaImporto = pImporto - pBuoni;

            if(wallet < ricaricaImporto){

                ricaricaFIN = wallet;
            }
            else{
                ricaricaFIN = ricaricaImporto;
            }
        }

        return ricaricaFIN;
    }



    /*
        usiamo la prog dinamica su numeri interi (centesimi),
        simuliamo il problema dello zaino.

        pSoloBuoni sono tutti buoni, decido quelli interi
     */
    private static ArrayList<Item_SaldoBuonoScadenza> calcolatoreNoVincoliSoloBuoni(double pImporto, int pMaxBuoni, ArrayList<Item_SaldoBuonoScadenza> pSoloBuoni, boolean maxBuoniRestriction){
        // pImporto and each buono are rounded to the nearest cent.
        int maxAmount = (int) Math.round(pImporto * 100);


        // One knapsack cell: the voucher subset that reaches a given cent total, that total, and
        // how many units it uses.
        class RisultatoInterno{
            ArrayList<Item_SaldoBuonoScadenza>  buoni;
            int somma;
            int count;

            RisultatoInterno(ArrayList<Item_SaldoBuonoScadenza> pBuoni,int pSomma, int pCount){
                this.buoni = pBuoni;
                this.somma = pSomma;
                this.count = pCount;
            }
        }

        //crea un array ampio abbastanza x il maxAmount
        RisultatoInterno [] risultati = new RisultatoInterno[maxAmount + 1];
        // risultato X 0 è  imposttato a zero
        risultati[0] = new RisultatoInterno(new ArrayList(),0, 0);

        //converto al volo
        ArrayList<Integer> buoniConvert = new ArrayList();
        // Unit amounts in cents, in the same index order as pSoloBuoni.
        for(Item_SaldoBuonoScadenza b : pSoloBuoni){
            int x = (int) Math.round(b.getAmount() * 100);
            buoniConvert.add(x);
        }

        //itera per  buoni
        for (int i = 0; i < pSoloBuoni.size(); i++) {
            // risultati[j], when set, holds the subset found so far that sums to exactly j cents
            // with the fewest units. The array has one cell per cent, so 150.00 needs 15001 cells.
            Item_SaldoBuonoScadenza buono = pSoloBuoni.get(i);
            int importoBuono = buoniConvert.get(i);

            //itero per tutti n-1 importi  x il risultato. "dall'alto in basso"
            for (int j = maxAmount; j >= importoBuono; j--) {
                // j runs downward so that a cell filled in this round is not read again in the
                // same round, which lets each unit be used at most once. With units 500, 400 and
                // 300 for 700, cell 400 is filled first and later feeds cell 700 together with
                // 300.
                if (risultati[j - importoBuono] != null) {
                    int nuovoCount = risultati[j - importoBuono].count + 1;
                    int nuovaSomma = risultati[j - importoBuono].somma + importoBuono;

                    // With the cap on, any extension that would exceed pMaxBuoni units is dropped,
                    // so the totals that need it stay unreachable.
                    if(maxBuoniRestriction){
                        if(nuovoCount > pMaxBuoni)
                            continue;
                    }

                    // preferisce meno buoni, a parità di numero la somma maggiore
                    if (risultati[j] == null  || (nuovoCount < risultati[j].count)  || (nuovoCount == risultati[j].count && nuovaSomma > risultati[j].somma )) {
                        // A new list for each cell leaves the subset stored in risultati[j -
                        // importoBuono] unchanged for the other cells built from it.
                        ArrayList<Item_SaldoBuonoScadenza> nuovoSubset = new ArrayList(risultati[j - importoBuono].buoni);
                        nuovoSubset.add(buono);
                        risultati[j] = new RisultatoInterno(nuovoSubset, nuovaSomma, nuovoCount);
                    }
                }
            }
        }

        // max se esiste
        for (int i = maxAmount; i >= 0; i--) {
            // Scans down from the target for the highest reachable total. Cell 0 is always set, so
            // the worst case is an empty subset.
            if (risultati[i] != null) {
                return risultati[i].buoni;
            }
        }

        return null;
    }

    /**
     * Sums in cents and rounds, so 0.1 + 0.2 gives 30 rather than 30.000000000000004. Callers
     * divide the result by 100.
     */
    static private double sumAmounts(ArrayList<Item_SaldoBuonoScadenza> pBuoni){
        double somma = 0;
        for(Item_SaldoBuonoScadenza b : pBuoni){
            somma = somma + (b.getAmount() * 100);
        }

        return Math.round(somma);
    }

    /**
     * Returns a only when it is strictly nearer to max; ties go to b.
     */
    static private double valorePiuVicino(double max,double a, double b){
        if(Math.abs(max - a) < Math.abs(max - b))
            return a;
        else
            return b;
    }


   /**
    * Outcome of scegliRisorse: the voucher units, the top-ups, and calcolato, the total those two
    * cover.
    */
   public static class Result{
        ArrayList<Item_SaldoBuonoScadenza> selezionatiBuoni;
        ArrayList<Item_SaldoWalletScadenza> selezionatiRicariche;
        double calcolato;

        public Result(ArrayList<Item_SaldoBuonoScadenza> firstValue, ArrayList<Item_SaldoWalletScadenza> secondValue, double thirdValue){
            this.selezionatiBuoni = firstValue;
            this.selezionatiRicariche = secondValue;
            this.calcolato = thirdValue;
        }

        public ArrayList<Item_SaldoBuonoScadenza> getFirstValue() {
            return selezionatiBuoni;
        }

        public ArrayList<Item_SaldoWalletScadenza> getSecondValue() {
            return selezionatiRicariche;
        }

        public Double getcalcolatoValue() {
            return calcolato;
        }
    }


    /**
     * Has the same shape as Result and is returned by scegliRisorseGift.
     */
    public static class ResultGift{
        ArrayList<Item_SaldoBuonoScadenza> selezionatiBuoni;
        ArrayList<Item_SaldoWalletScadenza> selezionatiRicariche;
        double calcolato;

        public ResultGift(ArrayList<Item_SaldoBuonoScadenza> firstValue, ArrayList<Item_SaldoWalletScadenza> secondValue, double thirdValue){
            this.selezionatiBuoni = firstValue;
            this.selezionatiRicariche = secondValue;
            this.calcolato = thirdValue;
        }

        public ArrayList<Item_SaldoBuonoScadenza> getFirstValue() {
            return selezionatiBuoni;
        }

        public ArrayList<Item_SaldoWalletScadenza> getSecondValue() {
            return selezionatiRicariche;
        }

        public Double getcalcolatoValue() {
            return calcolato;
        }
    }

    /**
     * Holds the top-ups chosen by selezionaRicariche and somma, which counts only those top-ups
     * and not earlier voucher totals.
     */
    public static class RicaricheResult{

        private ArrayList<Item_SaldoWalletScadenza> selezionatiRicariche;
        private double somma;
        public RicaricheResult(ArrayList<Item_SaldoWalletScadenza> firstValue, double secondValue) {
            this.selezionatiRicariche = firstValue;
            this.somma = secondValue;
        }

        public ArrayList<Item_SaldoWalletScadenza> getSelezionatiRicariche() {
            return selezionatiRicariche;
        }

        public double getSomma() {
            return somma;
        }
    }
}
